/*
 * Checks that a refresh marks a game whose port accepts connections 正常 and one whose port refuses
 * them 失败.
 */
package xzj.tool.deploy.conf;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.Label;

import com.google.gson.Gson;

import org.junit.jupiter.api.Test;

import xzj.tool.deploy.Fx;
import xzj.tool.deploy.TopServerModel;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ServerStateMonitorTest {

    @Test
    void refreshMarksGamesThatAnswerNormalAndOthersFailed() throws Exception {
        // Port 0 takes a free port; closing the second socket leaves its port with nothing
        // listening, so a connection to it is refused.
        try(ServerSocket listening = new ServerSocket(0); ServerSocket closed = new ServerSocket(0)) {
            closed.close();
            Server server = new Gson().fromJson("{name:'s',host:'127.0.0.1',gamesList:["
                    + "{name:'up',address:'127.0.0.1:" + listening.getLocalPort() + "'},"
                    + "{name:'down',address:'127.0.0.1:" + closed.getLocalPort() + "'}]}", Server.class);
            // Built on the FX thread, as the model's rows hold JavaFX controls.
            ServerManager.topServerModels = List.of(Fx.call(() -> new TopServerModel(server)));
            ServerStateMonitor.refresh();
        }

        List<String> states = new ArrayList<>();
        // The states are set on the FX thread.
        Fx.run(() -> ServerManager.topServerModels.get(0).subServers
                .forEach(game -> states.add(((Label) game.stateProperty().get()).getText())));
        // States follow the order of gamesList.
        assertEquals(List.of("正常", "失败"), states);
    }
}
