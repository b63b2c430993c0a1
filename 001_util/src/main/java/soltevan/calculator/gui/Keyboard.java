package soltevan.calculator.gui;

import javafx.fxml.FXML;

/**
 * Controller of Keypad.fxml. STUB: the equation list issue fills it.
 */
public class Keyboard {
    private static Keyboard instance;

    public static Keyboard getInstance() {
        return instance;
    }

    public Keyboard() {
        instance = this;
    }

    @FXML
    private void initialize() {
    }

    public void updateVarList() {
    }
}
