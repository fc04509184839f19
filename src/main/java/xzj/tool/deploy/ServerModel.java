package xzj.tool.deploy;

import java.util.Collections;
import java.util.List;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.scene.control.CheckBox;

import xzj.tool.deploy.conf.Game;

/**
 * One row of the server tree. The bare model is the hidden root; TopServerModel and
 * SubServerModel fill the properties.
 */
public class ServerModel {

    protected SimpleObjectProperty<CheckBox> selected;

    protected SimpleStringProperty name;

    protected SimpleStringProperty host;

    protected SimpleStringProperty address;

    protected SimpleObjectProperty<Object> state;

    public SimpleObjectProperty<CheckBox> selectedProperty() {
        return selected;
    }

    public SimpleObjectProperty stateProperty() {
        return state;
    }

    public void setState(Object state) {
        this.state.set(state);
    }

    public String getName() {
        return name.get();
    }

    public String getAddress() {
        return address.get();
    }

    /**
     * A server row also counts while only some of its games are ticked, which leaves its checkbox
     * indeterminate.
     */
    public boolean isSelected() {
        CheckBox checkBox = selected.get();
        return checkBox.isSelected() || checkBox.isIndeterminate();
    }

    public List<Game> getSelectedGames() {
        return Collections.emptyList();
    }
}
