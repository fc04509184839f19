package xzj.tool.deploy.ssh;

import xzj.tool.deploy.TopServerModel;

public class StopTask extends ServerTask {

    // The build unpacks to socket/ in the game's folder.
    static final String STOP = "cd %2$ssocket && sh stop.sh";

    @Override
    protected String[] getCommand(TopServerModel serverModel) {
        return gameCommands(serverModel, STOP);
    }
}
