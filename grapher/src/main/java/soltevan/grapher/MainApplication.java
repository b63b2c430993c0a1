/*
 * Starts the grapher by running the license, log and config initialisers in turn, applying the
 * config to the math library, and then launching JavaFX.
 */
package soltevan.grapher;

import soltevan.grapher.util.Config;
import soltevan.grapher.util.LicenseGC3;

public class MainApplication extends soltevan.calculator.MainApplication {

    public static void main(final String[] args) {
        LicenseGC3.init();
        soltevan.calculator.util.Log.init();
        Config.init();
        Config.getInstance().updateMathLibrary();
        launch(args);
    }
}
