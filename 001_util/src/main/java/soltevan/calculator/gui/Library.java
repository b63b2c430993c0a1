package soltevan.calculator.gui;

import javafx.fxml.FXML;

/**
 * Controller of Library.fxml. STUB: the equation list issue fills it.
 */
public class Library {
    @FXML
    private void initialize() {
    }
}
