/*
 * Represents one game on a server as a tree-table row: a checkbox labelled with the game's name,
 * its address and a coloured status label. Checking or unchecking the game recomputes the parent
 * TopServerModel's checkbox as checked, unchecked or indeterminate, then notifies any registered
 * change listeners. The status is stored as plain text and turned into a new Label whenever the
 * state property is requested or the state changes.
 */
package xzj.tool.deploy;

import java.util.List;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.paint.Color;
import javafx.scene.text.TextAlignment;

import xzj.tool.deploy.conf.Game;

public class SubServerModel extends ServerModel {

    /**
     * TopServerModel sets this after construction. The checkbox listener reads it, so it must be
     * set before the checkbox is first toggled.
     */
    public TopServerModel topServer;

    public Game game;

    private List<ServerModelChangedListener> changedListeners;

    /**
     * This is the text the state label is built from on each stateProperty call.
     */
    protected String stateText;

    public SubServerModel() {
    }

    @SuppressWarnings("WeakerAccess")
    public SubServerModel(Game game) {
        // A game row starts unchecked with no host and the state text "未知", which matches neither
        // coloured case in stateProperty.
        this(false, game.name, "", game.address, "未知");
        this.game = game;
    }

    @SuppressWarnings("WeakerAccess")
    public SubServerModel(boolean selected, String name, String host, String address, String state) {
        CheckBox checkBox = new CheckBox(name);
        checkBox.setSelected(false);

        checkBox.selectedProperty().addListener((observable, oldValue, newValue) -> {
            checkBox.selectedProperty().setValue(newValue);

            // The count covers every sibling, this one included, read after the change.
            int selectedSize = 0;

            for(SubServerModel subServer: topServer.subServers) {
                CheckBox subCheckBox = subServer.selectedProperty().getValue();
                if(subCheckBox.isSelected())    selectedSize++;
            }

            CheckBox topCheckBox = topServer.selectedProperty().getValue();
            // Example with 3 games. When the parent is unchecked and 1 game is checked, the count
            // is 1, so the parent becomes indeterminate. When all 3 are checked, the parent
            // becomes checked, and its listener sets each game to true; nothing more fires because
            // they are already true. When the parent is checked and the count drops to 0, the
            // parent is unchecked, and its listener sets games that are already false.
            if(topCheckBox.isSelected()) {
                if(selectedSize == 0) {
                    topCheckBox.setSelected(false);
                    topCheckBox.setIndeterminate(false);
                } else if(selectedSize == topServer.subServers.size()) {
                    topCheckBox.setIndeterminate(false);
                } else {
                    topCheckBox.setIndeterminate(true);
                }
            } else {
                if(selectedSize == 0) {
                    topCheckBox.setIndeterminate(false);
                } else if(selectedSize == topServer.subServers.size()) {
                    topCheckBox.setIndeterminate(false);
                    topCheckBox.setSelected(true);
                } else {
                    topCheckBox.setIndeterminate(true);
                }
            }

            if(changedListeners != null) changedListeners.forEach(listener -> listener.changed(SubServerModel.this));
        });
        this.selected = new SimpleObjectProperty<>(checkBox);
        this.name = new SimpleStringProperty(name);
        this.host = new SimpleStringProperty(host);
        this.address = new SimpleStringProperty(address);
        stateText = state;
    }

    @Override
    public SimpleObjectProperty stateProperty() {
        // A new Label is built on each call and replaces the stored property. Only "正常" is green
        // and only "失败" is red; any other text keeps the default colour.
        Label newLabel = new Label(stateText);
        newLabel.setTextAlignment(TextAlignment.CENTER);
        newLabel.setContentDisplay(ContentDisplay.CENTER);

        if("正常".equals(stateText)) {
            newLabel.setTextFill(Color.GREEN);
        } else if("失败".equals(stateText)) {
            newLabel.setTextFill(Color.RED);
        }

        state = new SimpleObjectProperty<Object>(newLabel);

        return state;
    }

    @Override
    public void setState(Object state) {
        // The value must be a String, or the cast throws.
        stateText = (String) state;
        // Before the first stateProperty call only stateText is stored, and the next label is
        // built from it. After it, the property the table shows gets a new coloured label.
        if(this.state != null) {
            // stateProperty overwrites this.state with a new property. Restoring the saved one
            // keeps later updates going to the property the table cell actually displays.
            SimpleObjectProperty<Object> shown = this.state;
            shown.set(stateProperty().get());
            this.state = shown;
        }
    }

}
