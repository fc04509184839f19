package xzj.tool.deploy.ssh;

import xzj.tool.deploy.TopServerModel;

/**
 * Packs, uploads and copies as UploadTask does, then stops, unpacks and starts each ticked game.
 */
public class DeployTask extends UploadTask {

    @Override
    protected String[] getCommand(TopServerModel serverModel) {
        return gameCommands(serverModel, StopTask.STOP, DecompressTask.DECOMPRESS, StartTask.START);
    }
}
