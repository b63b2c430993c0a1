/*
 * Grapher's preferences layer over the shared calculator Config. init creates the single instance
 * with MATH_LIBRARY_DOUBLE as the default math library. getInstance casts that shared instance
 * back to this subclass.
 */
package soltevan.grapher.util;

import soltevan.grapher.MainApplication;

public class Config extends soltevan.calculator.util.Config {

    public static void init() {
        checkAlreadyInitialized();
        instance = new Config(MainApplication.class, MATH_LIBRARY_DOUBLE);
    }

    public static Config getInstance() {
        return (Config) instance;
    }

    protected Config(final Class<?> mainClass, final int defaultMathLibrary) {
        super(mainClass, defaultMathLibrary);
    }

    public int getCustomResolution() {
        // When nothing is stored under custom-resolution this returns 2000; the setter writes the
        // same key.
        return pref.getInt("custom-resolution", 2000);
    }

    public void setCustomResolution(final int resolution) {
        pref.putInt("custom-resolution", resolution);
    }
}
