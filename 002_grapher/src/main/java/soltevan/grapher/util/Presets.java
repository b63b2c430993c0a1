package soltevan.grapher.util;

/**
 * The custom colours of DrawSetup's colour pickers. STUB: the 2D graph issue fills it.
 */
public class Presets {
    private static final Presets instance = new Presets();

    public static Presets getInstance() {
        return instance;
    }

    public void clearColors() {
    }
}
