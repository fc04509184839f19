// Stand-in for MonologFX's button: only the members the tool calls.
package org.thehecklers.monologfx;

public class MonologFXButton {

    public enum Type {
        OK, CANCEL
    }

    Type type;
    boolean defaultButton;
    boolean cancelButton;
}
