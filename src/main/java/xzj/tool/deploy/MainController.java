/*
 * Drives the main window: a tree table of servers with their games as checkable children, a text
 * area listing the selected names, two log areas and the command buttons. initialize connects
 * LogListener to the log areas and builds the tree from ServerManager.topServerModels. It also
 * hooks every sub-server checkbox to updateSelectedServerModelsView, which enables the task
 * buttons only while something is selected. A task button asks for confirmation and locks the
 * controls, then runs the matching ServerTask on a daemon thread; the controls are unlocked on the
 * FX thread once the task ends. The selection buttons work through the top-level models, whose
 * checkbox listeners pass each change on to the sub-servers.
 */
package xzj.tool.deploy;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextArea;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.layout.VBox;

import org.thehecklers.monologfx.MonologFX;
import org.thehecklers.monologfx.MonologFXBuilder;
import org.thehecklers.monologfx.MonologFXButton;
import org.thehecklers.monologfx.MonologFXButtonBuilder;

import xzj.tool.deploy.conf.ServerManager;
import xzj.tool.deploy.conf.ServerStateMonitor;
import xzj.tool.deploy.ssh.DecompressTask;
import xzj.tool.deploy.ssh.DeployTask;
import xzj.tool.deploy.ssh.RestartTask;
import xzj.tool.deploy.ssh.ServerTask;
import xzj.tool.deploy.ssh.StartTask;
import xzj.tool.deploy.ssh.StopTask;
import xzj.tool.deploy.ssh.UploadTask;

public class MainController extends VBox implements Initializable {

    /**
     * This is a raw type; initialize gives it its root.
     */
    @FXML
    TreeTableView serversTreeTableView;

    @FXML
    TreeTableColumn<ServerModel, CheckBox> selected;
    @FXML
    TreeTableColumn<ServerModel, String> address;
    @FXML
    TreeTableColumn<ServerModel, Label> state;

    @FXML
    TextArea selectedServersTextArea;

    @FXML
    TextArea logTextArea;
    @FXML
    TextArea logErrTextArea;

    @FXML
    MenuItem logTextAreaClean;

    @FXML
    Button stopBtn;
    @FXML
    Button syncBtn;
    @FXML
    Button decompressBtn;
    @FXML
    Button startBtn;
    @FXML
    Button restartBtn;
    @FXML
    Button deployBtn;

    @FXML
    Button allBtn;
    @FXML
    Button inverseBtn;
    @FXML
    Button cancelBtn;
    @FXML
    Button expandBtn;
    @FXML
    Button shrinkBtn;

    @FXML
    Button refreshBtn;

    /**
     * This is the hidden root of the tree, and its value is an empty ServerModel. Each child holds
     * a TopServerModel, which is why the selection handlers cast to it, and each grandchild holds
     * a SubServerModel.
     */
    TreeItem<ServerModel> root;

    @FXML
    public void commandButtonAction(ActionEvent event) {
        // The button's fx:id picks the task, and its text is quoted in the confirmation dialog.
        // The cast assumes the event came from one of the task Buttons.
        commandAction(((Button) event.getTarget()).getId(), ((Button) event.getTarget()).getText());
    }

    @FXML
    public void refreshButtonAction(ActionEvent event) {
        // The refresh runs off the FX thread so the window stays responsive. The button stays
        // disabled until it completes, and only the FX thread changes it.
        refreshBtn.setDisable(true);
        Thread t = new Thread(() -> {
            ServerStateMonitor.refresh();

            Platform.runLater(() -> refreshBtn.setDisable(false));
        });
        t.setDaemon(true);
        t.start();
    }

    private void commandAction(String command, String alert) {
        MonologFXButton mlb = MonologFXButtonBuilder.create().defaultButton(true)
                .type(MonologFXButton.Type.OK).build();
        MonologFXButton mlb2 = MonologFXButtonBuilder.create().cancelButton(true)
                .type(MonologFXButton.Type.CANCEL).build();
        MonologFX mono = MonologFXBuilder.create().modal(true)
                .message("确定要执行'" + alert + "'吗?                                    ").titleText("重要提示!!!")
                .button(mlb).button(mlb2).buttonAlignment(MonologFX.ButtonAlignment.CENTER).build();
        // The dialog is modal, so show blocks until the user answers. Any result other than OK,
        // including closing the dialog, leaves without doing anything.
        MonologFXButton.Type ret = mono.show();

        System.out.println("Return value=" + ret);
        if(MonologFXButton.Type.OK != ret) {
            return;
        }

        // The controls are locked here on the FX thread, before the worker starts, so a second
        // command or a selection change cannot begin while this one runs.
        allOperational(false);

        Thread thread = new Thread(() -> {
            ServerTask task = null;

            // The case labels are the fx:id values of the six task buttons wired to
            // commandButtonAction.
            switch(command) {
                case "stopBtn":
                    task = new StopTask();
                    break;
                case "syncBtn":
                    task = new UploadTask();
                    break;
                case "decompressBtn":
                    task = new DecompressTask();
                    break;
                case "startBtn":
                    task = new StartTask();
                    break;
                case "restartBtn":
                    task = new RestartTask();
                    break;
                case "deployBtn":
                    task = new DeployTask();
                    break;
                default:
                    break;
            }

            // The listener is added before run so that every message the task reports reaches the
            // logs and the text areas.
            task.addListener(LogListener.getInstance());

            try {
                task.run();
            } catch(Exception e) {
                e.printStackTrace();
                // A failure is reported with code 1, so it reaches the error log and the error
                // area as well as the main area.
                LogListener.getInstance().updateMsg(task, 1, "执行失败:" + e.getMessage() + "\n");
            } finally {
                // Controls are unlocked even when the task throws, on the FX thread.
                Platform.runLater(() -> allOperational(true));
            }
        });

        // The thread is a daemon, so a task still running does not keep the JVM alive after the
        // window closes.
        thread.setDaemon(true);
        thread.start();
    }

    @SuppressWarnings("WeakerAccess")
    public void taskBtnOperational(boolean enableOrDisable) {
        stopBtn.setDisable(!enableOrDisable);
        syncBtn.setDisable(!enableOrDisable);
        decompressBtn.setDisable(!enableOrDisable);
        startBtn.setDisable(!enableOrDisable);
        restartBtn.setDisable(!enableOrDisable);
        deployBtn.setDisable(!enableOrDisable);
    }

    @SuppressWarnings("WeakerAccess")
    public void allOperational(boolean enableOrDisable) {
        taskBtnOperational(enableOrDisable);

        allBtn.setDisable(!enableOrDisable);
        inverseBtn.setDisable(!enableOrDisable);
        cancelBtn.setDisable(!enableOrDisable);
        expandBtn.setDisable(!enableOrDisable);
        shrinkBtn.setDisable(!enableOrDisable);

        serversTreeTableView.setDisable(!enableOrDisable);
    }

    @FXML
    public void allButtonAction(ActionEvent event) {
        // Each top model sets its sub-server checkboxes. Their listeners then update the parent
        // checkbox and, through the listener from initialize, the selected-names area and the task
        // buttons.
        root.getChildren().forEach(serverModelTreeItem ->
                ((TopServerModel) serverModelTreeItem.getValue()).setSelected(true));
    }

    @FXML
    public void inverseButtonAction(ActionEvent event) {
        // Each sub-server is flipped on its own. For example, a server with 1 of 3 games checked
        // ends with the other 2 checked, so its checkbox stays indeterminate.
        root.getChildren().forEach(serverModelTreeItem ->
                ((TopServerModel) serverModelTreeItem.getValue()).inverseSelected());
    }

    @FXML
    public void cancelButtonAction(ActionEvent event) {
        root.getChildren().forEach(serverModelTreeItem ->
                ((TopServerModel) serverModelTreeItem.getValue()).setSelected(false));
    }

    @FXML
    public void expandButtonAction(ActionEvent event) {
        // Only the first level is expanded or collapsed; sub-servers are leaves.
        root.getChildren().forEach(serverModelTreeItem -> serverModelTreeItem.setExpanded(true));
    }

    @FXML
    public void shrinkButtonAction(ActionEvent event) {
        root.getChildren().forEach(serverModelTreeItem -> serverModelTreeItem.setExpanded(false));
    }

    @SuppressWarnings("WeakerAccess")
    @FXML
    public void logTextAreaCleanAction(ActionEvent event) {
        // Only the main log area is cleared; the error area keeps its text.
        logTextArea.clear();
    }

    /**
     * The list is rebuilt from scratch on every sub-server checkbox change. It walks the top
     * servers in tree order and collects the names of the checked sub-servers, skipping top models
     * with no subServers list.
     */
    private void updateSelectedServerModelsView() {
        selectedServersTextArea.clear();

        List<String> texts = new ArrayList<>();

        root.getChildren().forEach(serverModelTreeItem -> {
            TopServerModel serverModel = (TopServerModel) serverModelTreeItem.getValue();

            if(serverModel.subServers == null) {
                return;
            }
            serverModel.subServers.forEach(subServerModel -> {
                if(subServerModel.isSelected()) {
                    texts.add(subServerModel.getName());
                }
            });
        });

        // Task buttons are only enabled while at least one server is selected.
        taskBtnOperational(texts.size() > 0);

        // The names are joined with commas, so checked names a and b give "a,b". With nothing
        // checked, the area is left empty.
        StringBuilder builder = new StringBuilder(20);
        texts.forEach(text -> {
            if(builder.length() > 0) {
                builder.append(",");
            }
            builder.append(text);
        });
        if(builder.length() > 0) {
            selectedServersTextArea.appendText(builder.toString());
        }
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // LogListener needs both areas before any task runs, because updateMsg appends to them.
        LogListener.getInstance().setTextArea(logTextArea);
        LogListener.getInstance().setErrTextArea(logErrTextArea);
        LogListener.getInstance().setMainController(this);

        // Nothing is checked at startup, so the task buttons start disabled.
        taskBtnOperational(false);

        root = new TreeItem<>(new ServerModel());
        root.setExpanded(true);

        ServerManager.topServerModels.forEach(topServerModel -> {
            TreeItem<ServerModel> topTreeItem = new TreeItem<>(topServerModel);

            if(topServerModel.subServers != null) {
                topServerModel.subServers.forEach(serverModel -> {
                    TreeItem<ServerModel> treeItem = new TreeItem<>(serverModel);
                    topTreeItem.getChildren().add(treeItem);

                    // The selected property holds the CheckBox node itself. This listener sits
                    // alongside the one the SubServerModel constructor adds, which updates the
                    // parent checkbox.
                    CheckBox subCheckBox = serverModel.selectedProperty().getValue();
                    subCheckBox.selectedProperty().addListener((observable, oldValue, newValue) -> updateSelectedServerModelsView());
                });
            }

            root.getChildren().add(topTreeItem);
        });

        // The selected and state columns show nodes, a CheckBox and a Label, taken straight from
        // the model's properties. Address is wrapped read-only, and top servers have an empty
        // address.
        selected.setCellValueFactory(cellData -> {
            ServerModel serverModel = cellData.getValue().getValue();
            return serverModel.selectedProperty();
        });
        address.setCellValueFactory(cellData -> new ReadOnlyStringWrapper(cellData.getValue().getValue().getAddress()));
        // For a SubServerModel, each call builds a new Label property and stores it as the model's
        // current state, which setState then updates.
        state.setCellValueFactory(cellData -> {
            ServerModel serverModel = cellData.getValue().getValue();
            return serverModel.stateProperty();
        });

        serversTreeTableView.setRoot(root);
    }
}
