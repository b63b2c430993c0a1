package soltevan.grapher.gui;

import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;

/**
 * Controller of DrawSetup.fxml. STUB: the 2D graph issue fills it.
 */
public class DrawSetup {
    private static DrawSetup instance;

    @FXML private ComboBox<String> graphComboBox3;

    public static DrawSetup getInstance() {
        return instance;
    }

    public DrawSetup() {
        instance = this;
    }

    public void updateFx() {
        updateFx(true);
    }

    public void updateFx(final boolean redraw) {
    }

    public ComboBox<String> getGraphComboBox3() {
        return graphComboBox3;
    }
}
