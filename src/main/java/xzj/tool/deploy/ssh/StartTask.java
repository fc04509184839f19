/*
 * Runs start.sh in socket/ of each ticked game's folder on every selected server.
 */
package xzj.tool.deploy.ssh;

import xzj.tool.deploy.TopServerModel;

public class StartTask extends ServerTask {

    static final String START = "cd %2$ssocket && sh start.sh";

    @Override
    protected String[] getCommand(TopServerModel serverModel) {
        return gameCommands(serverModel, START);
    }
}
