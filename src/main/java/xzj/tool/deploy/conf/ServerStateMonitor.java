package xzj.tool.deploy.conf;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javafx.application.Platform;

import xzj.tool.deploy.SubServerModel;
import xzj.tool.deploy.TopServerModel;

/**
 * Checks whether each game answers on its address.
 */
public class ServerStateMonitor {

    private static final int TIMEOUT_MILLIS = 2000;

    /**
     * Sets every game row's state to 正常 when a TCP connection to its host:port succeeds, else to
     * 失败. Blocks until all games are checked, so it is called off the FX thread.
     */
    public static void refresh() {
        for(TopServerModel topServerModel : ServerManager.topServerModels) {
            for(SubServerModel subServerModel : topServerModel.subServers) {
                boolean answers = answers(subServerModel.getAddress());
                // The state column is bound to the row's property, which only the FX thread may
                // change.
                Platform.runLater(() -> subServerModel.setState(answers ? "正常" : "失败"));
            }
        }
    }

    private static boolean answers(String address) {
        int colon = address.lastIndexOf(':');
        try(Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(address.substring(0, colon),
                    Integer.parseInt(address.substring(colon + 1))), TIMEOUT_MILLIS);
            return true;
        } catch(IOException e) {
            return false;
        }
    }
}
