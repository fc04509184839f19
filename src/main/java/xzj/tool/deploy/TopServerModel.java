/*
 * Represents one server as a tree-table row whose children are SubServerModels, one for each game
 * in the server's games list. Its checkbox cascades downward: toggling it sets every sub-server
 * checkbox to the same value. The sub-servers' own listeners then keep this checkbox's checked and
 * indeterminate state in step. setSelected and inverseSelected change the sub-servers directly,
 * and getSelectedGames gathers the Game of each checked one.
 */
package xzj.tool.deploy;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;

import xzj.tool.deploy.conf.Game;
import xzj.tool.deploy.conf.Server;

public class TopServerModel extends ServerModel {
    public List<SubServerModel> subServers;

    public Server server;

    public TopServerModel() {
    }

    @SuppressWarnings("WeakerAccess")
    public TopServerModel(Server server) {
        // The row label joins the name and host with a space, so name a and host h give "a h". The
        // host, address and state columns stay empty.
        this(false, server.name + " " + server.host, "", "", "");
        this.server = server;

        // The list is created even when the server has no games, so loops over it find it empty
        // rather than null.
        subServers = new ArrayList<>();

        if(server.gamesList != null) {
            server.gamesList.forEach(game -> {
                SubServerModel serverModel = new SubServerModel(game);
                // This back-reference is required by the sub-server's checkbox listener, which
                // recomputes this row's checkbox.
                serverModel.topServer = this;
                subServers.add(serverModel);
            });
        }
    }

    @SuppressWarnings("WeakerAccess")
    public TopServerModel(boolean selected, String name, String host, String address, String state) {
        CheckBox checkBox = new CheckBox(name);
        checkBox.setSelected(false);
        // The listener fires only when the value actually changes. It then pushes the new value to
        // every sub-server checkbox.
        checkBox.selectedProperty().addListener((observable, oldValue, newValue) -> {
            checkBox.selectedProperty().setValue(newValue);

            for(SubServerModel subServer: subServers) {
                CheckBox subCheckBox = subServer.selectedProperty().getValue();
                subCheckBox.setSelected(newValue);
            }
        });
        this.selected = new SimpleObjectProperty<>(checkBox);
        this.name = new SimpleStringProperty(name);
        this.host = new SimpleStringProperty(host);
        this.address = new SimpleStringProperty(address);
        // The state label is fixed at construction; TopServerModel does not override setState.
        this.state = new SimpleObjectProperty<>(new Label(state));
    }

    public void setSelected(boolean selected) {
        for(SubServerModel subServer: subServers) {
            CheckBox subCheckBox = subServer.selectedProperty().getValue();
            subCheckBox.setSelected(selected);
        }
    }

    public void inverseSelected() {
        for(SubServerModel subServer: subServers) {
            CheckBox subCheckBox = subServer.selectedProperty().getValue();
            subCheckBox.setSelected(!subCheckBox.isSelected());
        }
    }

    @Override
    public List<Game> getSelectedGames() {
        List<Game> games = new ArrayList<>();
        // The games are collected in subServers order, and the result is an empty list when no
        // sub-server is checked.
        subServers.forEach(subServerModel -> {
            if(subServerModel.isSelected()) {
                games.add(subServerModel.game);
            }
        });

        return games;
    }

}
