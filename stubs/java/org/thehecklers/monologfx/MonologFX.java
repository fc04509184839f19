// Stand-in for MonologFX, which no registry serves: only the members the tool calls, shown
// through JavaFX's Alert.
package org.thehecklers.monologfx;

import java.util.ArrayList;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.stage.Modality;

public class MonologFX {

    public enum ButtonAlignment {
        CENTER
    }

    boolean modal;
    String message;
    String titleText;
    final List<MonologFXButton> buttons = new ArrayList<>();

    /**
     * Blocks until the dialog closes. Returns the type of the button pressed, or null when the
     * dialog was closed without one.
     */
    public MonologFXButton.Type show() {
        Alert alert = new Alert(Alert.AlertType.NONE, message);
        alert.setTitle(titleText);
        alert.initModality(modal ? Modality.APPLICATION_MODAL : Modality.NONE);
        MonologFXButton.Type[] pressed = new MonologFXButton.Type[1];
        for(MonologFXButton button : buttons) {
            ButtonType buttonType = new ButtonType(button.type == MonologFXButton.Type.OK ? "确定" : "取消",
                    button.defaultButton ? ButtonBar.ButtonData.OK_DONE
                            : button.cancelButton ? ButtonBar.ButtonData.CANCEL_CLOSE : ButtonBar.ButtonData.OTHER);
            alert.getButtonTypes().add(buttonType);
            // Alert reports closing the window as its cancel button, so the press itself is noted.
            alert.getDialogPane().lookupButton(buttonType).addEventFilter(ActionEvent.ACTION, event -> pressed[0] = button.type);
        }
        alert.showAndWait();
        return pressed[0];
    }
}
