/*
 * Starts the JavaFX application: it loads the server list, then builds the window from /main.fxml
 * and shows it at 1000 by 600.
 */
package xzj.tool.deploy;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

import xzj.tool.deploy.conf.ServerManager;

public class Main extends Application {

    @Override
    public void start(Stage primaryStage) throws Exception {
        // This runs before the FXML view is loaded, so that ServerManager.topServerModels is
        // filled by the time the view is built.
        ServerManager.loadServers();
        Parent root = FXMLLoader.load(getClass().getResource("/main.fxml"));
        primaryStage.setTitle("上传工具1.0");
        primaryStage.setScene(new Scene(root, 1000, 600));
        primaryStage.show();
    }

    public static void main(String[] args) {
        launch(args);
    }

}
