/*
 * Drives the main window through its controls on the FX thread and checks what it shows. Each test
 * gets a new window from start and closes it in close, and node finds controls by id. Task buttons
 * are pressed through answer, which finds the confirmation dialog and presses one of its buttons,
 * while the test thread waits with Fx.waitFor for work done off the FX thread.
 */
package xzj.tool.deploy;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableView;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import xzj.tool.deploy.conf.ServerManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The window as Main builds it from the shipped servers.json: server1 with s1, server2 with s2 and
 * s3.
 */
class MainControllerTest {

    Stage stage;

    List<TreeItem<ServerModel>> servers;

    @BeforeEach
    void start() throws Exception {
        // Main builds its window on the FX thread; Fx.call waits for that and hands the stage
        // back.
        stage = Fx.call(() -> {
            Stage stage = new Stage();
            new Main().start(stage);
            return stage;
        });
        // The root row's children are the server rows, so servers.get(0) is server1 and
        // servers.get(1) is server2.
        servers = this.<TreeTableView<ServerModel>>node("serversTreeTableView").getRoot().getChildren();
    }

    @AfterEach
    void close() throws Exception {
        // Closed on the FX thread, so that each test starts with a window of its own.
        Fx.run(stage::close);
    }

    @SuppressWarnings("unchecked")
    <T> T node(String id) {
        // Finds a node by its CSS id; the unchecked cast lets the caller pick the type, and an
        // unknown id yields null.
        return (T) stage.getScene().lookup("#" + id);
    }

    CheckBox checkBox(TreeItem<ServerModel> row) {
        return row.getValue().selectedProperty().get();
    }

    /**
     * Game rows are children of their server row, e.g. game(1, 1) is s3 of server2.
     */
    TreeItem<ServerModel> game(int server, int game) {
        return servers.get(server).getChildren().get(game);
    }

    String selectedGames() {
        return this.<TextArea>node("selectedServersTextArea").getText();
    }

    /**
     * True only while both stop and deploy are enabled.
     */
    boolean taskButtonsEnabled() {
        return !this.<Button>node("stopBtn").isDisabled() && !this.<Button>node("deployBtn").isDisabled();
    }

    @Test
    void startShowsServersAndGames() {
        List<String> rows = new ArrayList<>();
        servers.forEach(server -> {
            rows.add(checkBox(server).getText());
            server.getChildren().forEach(game -> rows.add(checkBox(game).getText() + " " + game.getValue().getAddress()
                    + " " + ((Label) game.getValue().stateProperty().get()).getText()));
        });
        assertEquals("上传工具1.0", stage.getTitle());
        // Before any refresh every game state is a Label reading 未知, and with nothing ticked the
        // task buttons are disabled.
        assertEquals(List.of("server1 127.0.0.1", "s1 127.0.0.1:17001 未知",
                "server2 127.0.0.1", "s2 127.0.0.1:17002 未知", "s3 127.0.0.1:17003 未知"), rows);
        assertFalse(taskButtonsEnabled());
    }

    @Test
    void tickingGamesMarksTheirServerAndEnablesTasks() throws Exception {
        Fx.run(() -> {
            // fire toggles a box as a click would; ticking s2 alone leaves server2 indeterminate.
            checkBox(game(1, 0)).fire();
            assertTrue(checkBox(servers.get(1)).isIndeterminate());
            assertEquals("s2", selectedGames());
            assertTrue(taskButtonsEnabled());

            // With s3 ticked too, every game of server2 is ticked, so its box turns fully selected
            // and the list reads s2,s3.
            checkBox(game(1, 1)).fire();
            assertTrue(checkBox(servers.get(1)).isSelected());
            assertFalse(checkBox(servers.get(1)).isIndeterminate());
            assertEquals("s2,s3", selectedGames());

            // Firing a fully selected server box unticks all its games, leaving nothing listed and
            // the task buttons disabled.
            checkBox(servers.get(1)).fire();
            assertEquals("", selectedGames());
            assertFalse(taskButtonsEnabled());

            // Ticking a server box ticks each of its games, here just s1.
            checkBox(servers.get(0)).fire();
            assertTrue(checkBox(game(0, 0)).isSelected());
            assertEquals("s1", selectedGames());
        });
    }

    @Test
    void allInverseAndCancel() throws Exception {
        Fx.run(() -> {
            // all ticks s1, s2 and s3; unticking s2 leaves s1 and s3, which inverse turns into s2
            // alone.
            this.<Button>node("allBtn").fire();
            assertEquals("s1,s2,s3", selectedGames());
            checkBox(game(1, 0)).fire();
            this.<Button>node("inverseBtn").fire();
            assertEquals("s2", selectedGames());
            this.<Button>node("cancelBtn").fire();
            assertEquals("", selectedGames());
            assertFalse(taskButtonsEnabled());
        });
    }

    @Test
    void expandAndShrink() throws Exception {
        Fx.run(() -> {
            this.<Button>node("expandBtn").fire();
            assertTrue(servers.stream().allMatch(TreeItem::isExpanded));
            this.<Button>node("shrinkBtn").fire();
            assertTrue(servers.stream().noneMatch(TreeItem::isExpanded));
        });
    }

    @Test
    void cleaningTheLog() throws Exception {
        Fx.run(() -> {
            TextArea log = node("logTextArea");
            log.appendText("旧日志");
            log.getContextMenu().getItems().get(0).fire();
            assertEquals("", log.getText());
        });
    }

    // Records, for each change of the button's disabled state, whether the FX thread made it.
    List<Boolean> changesOnFxThread(String buttonId) throws Exception {
        // Synchronized, since the listener may run on any thread while the test thread reads the
        // list.
        List<Boolean> onFxThread = Collections.synchronizedList(new ArrayList<>());
        Fx.run(() -> this.<Button>node(buttonId).disableProperty()
                .addListener((observable, oldValue, newValue) -> onFxThread.add(Platform.isFxApplicationThread())));
        return onFxThread;
    }

    @Test
    void refreshLocksItsButtonUntilDone() throws Exception {
        List<Boolean> onFxThread = changesOnFxThread("refreshBtn");
        Fx.run(() -> this.<Button>node("refreshBtn").fire());
        // A refresh disables the button and enables it again when done, so the second change marks
        // its end.
        assertTrue(Fx.waitFor(() -> onFxThread.size() == 2));
        assertEquals(List.of(true, true), onFxThread);
    }

    @Test
    void taskButtonRunsOnlyAfterConfirmation() throws Exception {
        List<Boolean> onFxThread = changesOnFxThread("stopBtn");
        Fx.run(() -> checkBox(game(0, 0)).fire());

        // Cancelling runs nothing: the log stays empty and the buttons stay enabled.
        assertEquals("确定要执行'停服'吗?", answer("stopBtn", ButtonBar.ButtonData.CANCEL_CLOSE).trim());
        assertEquals("", Fx.call(() -> this.<TextArea>node("logTextArea").getText()));
        assertTrue(Fx.call(this::taskButtonsEnabled));

        answer("stopBtn", ButtonBar.ButtonData.OK_DONE);
        // Buttons enabled again and s1 in the log mark the task's end; s2 is not ticked, so it
        // must not appear.
        assertTrue(Fx.waitFor(() -> taskButtonsEnabled() && this.<TextArea>node("logTextArea").getText().contains("s1")));
        assertFalse(this.<TextArea>node("logTextArea").getText().contains("s2"));
        // Every change of stop's disabled state, locking and unlocking, must have been made on the
        // FX thread.
        assertFalse(onFxThread.contains(false));
    }

    @Test
    void failedTaskIsShownAsAnError() throws Exception {
        // Without socket.zip in the relay's upload folder an upload is needed, which the
        // permissions below then block.
        Path sync = Path.of(ServerManager.uploadSyncPath);
        String pwd = System.getProperty("user.dir");
        // The relay refuses the upload; the stand-in build in stubs/ is packed.
        Files.deleteIfExists(sync.resolve("socket.zip"));
        Files.setPosixFilePermissions(sync, PosixFilePermissions.fromString("r-xr-xr-x"));
        // getPwd reads user.dir, so socket/ under stubs is what gets packed.
        System.setProperty("user.dir", Path.of("stubs").toAbsolutePath().toString());
        try {
            Fx.run(() -> checkBox(game(0, 0)).fire());
            answer("syncBtn", ButtonBar.ButtonData.OK_DONE);
            assertTrue(Fx.waitFor(() -> taskButtonsEnabled() && this.<TextArea>node("logErrTextArea").getText().contains("执行失败")));
        } finally {
            // Restored in finally, so a failed wait still leaves the next tests their working
            // folder and a writable upload folder.
            System.setProperty("user.dir", pwd);
            Files.setPosixFilePermissions(sync, PosixFilePermissions.fromString("rwxr-xr-x"));
        }
    }

    // Presses the task button, then the dialog's button of the given kind; returns the question.
    String answer(String buttonId, ButtonBar.ButtonData kind) throws Exception {
        // runLater returns at once, so the test thread is free to look for the dialog while the
        // press is handled.
        Platform.runLater(() -> this.<Button>node(buttonId).fire());
        DialogPane[] dialog = new DialogPane[1];
        assertTrue(Fx.waitFor(() -> {
            // Fx.waitFor polls on the FX thread; the dialog is the window whose scene root is a
            // DialogPane.
            Window.getWindows().forEach(window -> {
                if(window.getScene().getRoot() instanceof DialogPane) {
                    dialog[0] = (DialogPane) window.getScene().getRoot();
                }
            });
            return dialog[0] != null;
        }));
        // Fires each dialog button whose ButtonData is the given kind, e.g. OK_DONE to confirm or
        // CANCEL_CLOSE to cancel.
        Fx.run(() -> dialog[0].getButtonTypes().stream().filter(type -> type.getButtonData() == kind)
                .forEach(type -> ((Button) dialog[0].lookupButton(type)).fire()));
        return dialog[0].getContentText();
    }
}
