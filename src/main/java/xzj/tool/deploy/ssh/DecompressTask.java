package xzj.tool.deploy.ssh;

import xzj.tool.deploy.TopServerModel;

public class DecompressTask extends ServerTask {

    // fscp.sh puts socket.zip into copyPath; its root folder socket/ lands in the game's folder.
    static final String DECOMPRESS = "unzip -o %1$ssocket.zip -d %2$s";

    @Override
    protected String[] getCommand(TopServerModel serverModel) {
        return gameCommands(serverModel, DECOMPRESS);
    }
}
