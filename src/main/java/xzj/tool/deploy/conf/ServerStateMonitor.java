package xzj.tool.deploy.conf;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javafx.application.Platform;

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
        ServerManager.topServerModels.forEach(topServerModel -> topServerModel.subServers.forEach(subServerModel -> {
            String address = subServerModel.getAddress();
            int colon = address.lastIndexOf(':');
            String state = "正常";
            try(Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(address.substring(0, colon),
                        Integer.parseInt(address.substring(colon + 1))), TIMEOUT_MILLIS);
            } catch(IOException e) {
                state = "失败";
            }
            String result = state;
            // The state column is bound to the row's property, which only the FX thread may change.
            Platform.runLater(() -> subServerModel.setState(result));
        }));
    }
}
