// Stand-in for MonologFX's button builder: only the members the tool calls.
package org.thehecklers.monologfx;

public class MonologFXButtonBuilder {

    private final MonologFXButton button = new MonologFXButton();

    public static MonologFXButtonBuilder create() {
        return new MonologFXButtonBuilder();
    }

    public MonologFXButtonBuilder type(MonologFXButton.Type type) {
        button.type = type;
        return this;
    }

    public MonologFXButtonBuilder defaultButton(boolean defaultButton) {
        button.defaultButton = defaultButton;
        return this;
    }

    public MonologFXButtonBuilder cancelButton(boolean cancelButton) {
        button.cancelButton = cancelButton;
        return this;
    }

    public MonologFXButton build() {
        return button;
    }
}
