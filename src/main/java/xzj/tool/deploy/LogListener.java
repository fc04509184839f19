/*
 * Routes status messages from server tasks into the run and error logs and onto two on-screen text
 * areas. One lazily created instance is shared: MainController hands it the text areas in
 * initialize, and each task gets it as a listener before it runs. Every screen update is posted to
 * the FX thread with Platform.runLater, because tasks report from worker threads.
 */
package xzj.tool.deploy;

import javafx.application.Platform;
import javafx.scene.control.TextArea;

import xzj.tool.deploy.conf.Util;
import xzj.tool.deploy.ssh.ServerTask;
import xzj.tool.deploy.ssh.ServerTaskListener;

public class LogListener implements ServerTaskListener {

    /**
     * Single shared instance, created on the first getInstance call.
     */
    private static LogListener instance;

    TextArea logTextArea;

    TextArea logErrTextArea;

    MainController mainController;

    private LogListener() {
    }

    @SuppressWarnings("unused")
    public static LogListener getInstance() {
        if(instance == null) {
            instance = new LogListener();
        }
        return instance;
    }

    public void setTextArea(TextArea logTextArea) {
        this.logTextArea = logTextArea;
    }

    public void setErrTextArea(TextArea logErrTextArea) {
        this.logErrTextArea = logErrTextArea;
    }

    public void setMainController(MainController mainController) {
        this.mainController = mainController;
    }

    @SuppressWarnings("WeakerAccess")
    public void clean() {
        logTextArea.setText("");
    }

    @Override
    public void updateMsg(ServerTask eventTask, int code, String msg) {
        // A null message is dropped entirely: it is neither logged nor shown.
        if(msg != null) {
            // Code 0 is a normal message and goes only to the run log. Any other code goes to the
            // error log and the error area as well. In both cases the message is also appended to
            // the main log area.
            if(code == 0) {
                Util.RUN_LOG.info(msg.trim());
            } else {
                Util.ERR_LOG.info(msg.trim());
                // The log files get the trimmed text, but the areas get the message unchanged, so
                // any trailing newline the caller added keeps entries on separate lines.
                Platform.runLater(() -> logErrTextArea.appendText(msg));
            }

            Platform.runLater(() -> logTextArea.appendText(msg));
        }
    }

    @Override
    public void finish(ServerTask eventTask) {

    }
}
