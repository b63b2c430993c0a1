package soltevan.grapher.gui;

/**
 * Controller of AxisSetup.fxml. STUB: the 2D graph issue fills it.
 */
public class AxisSetup {
    private static AxisSetup instance;

    public static AxisSetup getInstance() {
        return instance;
    }

    public AxisSetup() {
        instance = this;
    }

    public void update() {
    }

    public void updateFx(final RedrawAxis redrawAxis) {
    }
}
