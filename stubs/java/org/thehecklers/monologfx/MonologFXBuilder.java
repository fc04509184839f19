// Stand-in for MonologFX's builder: only the members the tool calls.
package org.thehecklers.monologfx;

public class MonologFXBuilder {

    private final MonologFX monologFX = new MonologFX();

    public static MonologFXBuilder create() {
        return new MonologFXBuilder();
    }

    public MonologFXBuilder modal(boolean modal) {
        monologFX.modal = modal;
        return this;
    }

    public MonologFXBuilder message(String message) {
        monologFX.message = message;
        return this;
    }

    public MonologFXBuilder titleText(String titleText) {
        monologFX.titleText = titleText;
        return this;
    }

    public MonologFXBuilder button(MonologFXButton button) {
        monologFX.buttons.add(button);
        return this;
    }

    // Alert's button bar lays its buttons out by itself.
    public MonologFXBuilder buttonAlignment(MonologFX.ButtonAlignment buttonAlignment) {
        return this;
    }

    public MonologFX build() {
        return monologFX;
    }
}
