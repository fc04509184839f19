/*
 * Stops, then starts, each ticked game of every selected server, one game after another.
 */
package xzj.tool.deploy.ssh;

import xzj.tool.deploy.TopServerModel;

public class RestartTask extends ServerTask {

    @Override
    protected String[] getCommand(TopServerModel serverModel) {
        return gameCommands(serverModel, StopTask.STOP, StartTask.START);
    }
}
