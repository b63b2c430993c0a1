/*
 * Stores the calculator's user settings in a java.util.prefs node for the MainApplication package,
 * exposed as a singleton that init creates once and getInstance returns. Most getters read the
 * node on each call and supply a default; the math library, angle unit and math context are cached
 * in fields, which must be reset whenever the node is cleared. updateMathLibrary installs an
 * Evaluator and EquationSolver built on the fraction, double or Apfloat library chosen from these
 * settings, so it has to run after those settings change. When License.isGC3 is true, some values
 * are forced: the keypad is advanced, both bases are 10 and the library is double. Recent files
 * live in keys file0, file1 and so on, newest first.
 */
package soltevan.calculator.util;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javafx.application.Platform;

import soltevan.calculator.MainApplication;
import soltevan.calculator.gui.MainPanel;
import soltevan.calculator.math.ApfloatMathLib;
import soltevan.calculator.math.DoubleMathLib;
import soltevan.calculator.math.EquationSolver;
import soltevan.calculator.math.Evaluator;
import soltevan.calculator.math.FractionMathLib;

public class Config {
    public static final int MATH_LIBRARY_DOUBLE = 1;
    public static final int MATH_LIBRARY_APFLOAT = 2;
    /**
     * Null until init runs, so getInstance returns null before then.
     */
    protected static Config instance;

    protected final Preferences pref;

    public static void init() {
        // A second init throws instead of silently replacing the shared instance and its caches.
        checkAlreadyInitialized();
        instance = new Config(MainApplication.class, MATH_LIBRARY_APFLOAT);
    }

    protected static void checkAlreadyInitialized() {
        if (instance != null) {
            throw new RuntimeException("Config has already been initialized!");
        }
    }

    public static Config getInstance() {
        return instance;
    }

    protected Config(final Class<?> mainClass, final int defaultMathLibrary) {
        // The node is keyed by the package of mainClass, so every Config built for the same
        // package reads and writes the same stored values.
        pref = Preferences.userNodeForPackage(mainClass);
        this.defaultMathLibrary = defaultMathLibrary;
    }

    /**
     * Clears every stored key but carries over auto-start, taskbar, trial value, feedback flag,
     * both prompt flags and the filled recent-file slots, then refreshes the recent-files menu and
     * reinstalls the math library.
     */
    public void resetToDefault() {
        // Save some settings:
        final boolean autoStart = instance.isAutoStart();
        final int taskbar = instance.getTaskbar();
        final float trialVersion = instance.getTrialVersion();
        final boolean feedbackGiven = instance.isFeedbackGiven();
        final boolean promptReview = instance.isPromptReviewEnabled();
        final boolean promptForum = instance.isPromptForumEnabled();
        final List<String> files = new ArrayList<>(4);
        // Stops at the first empty slot, because addFile and removeFile keep the filled slots
        // contiguous from file0.
        for (int i = 0; i < 4; i++) {
            final String file = getFile(i);
            if (!file.isEmpty()) {
                files.add(file);
            } else {
                break;
            }
        }
        try {
            // The cached library, angle unit and context are reset before clearing so that the
            // getters and updateMathLibrary below read the defaults again.
            mathLibrary = -1;
            angleUnit = 0;
            mathContext = null;
            pref.clear();
        } catch (BackingStoreException e) {
            // A failed clear is only printed, and the finally block still restores the saved
            // values and refreshes everything.
            e.printStackTrace();
        } finally {
            // Restore some settings:
            instance.setAutoStart(autoStart);
            instance.setTaskbar(taskbar);
            instance.setPromptReviewEnabled(promptReview);
            // There is no setter for the forum flag, so it is written straight to the node.
            instance.pref.putBoolean("forum", promptForum);
            // Zero is the getter's default, so rewriting it would change nothing.
            if (trialVersion != 0) {
                instance.setTrialVersion(trialVersion);
            }
            if (feedbackGiven) {
                instance.setFeedbackGiven();
            }
            // addFile puts each in front, so the last goes first to keep the order.
            for (int i = files.size() - 1; i >= 0; i--) {
                addFile(files.get(i));
            }
            // The menu rebuild is queued with Platform.runLater so that it runs on the JavaFX
            // application thread.
            Platform.runLater(() -> MainPanel.getInstance().updateRecentFilesMenusFx());
            // Because the cached library was reset to -1, this call reads the library and fraction
            // settings from the cleared node.
            getInstance().updateMathLibrary();
        }
    }

    public boolean isAlwaysOnTop() {
        return pref.getBoolean("always-on-top", false);
    }

    public void setAlwaysOnTop(final boolean alwaysOnTop) {
        pref.putBoolean("always-on-top", alwaysOnTop);
    }

    public double getMinWidth() {
        // The minimum sizes are fixed and also serve as defaults for the stored width and height.
        return 470;
    }

    public double getMinHeight() {
        return 680;
    }

    public double getWidth() {
        return pref.getDouble("width", getMinWidth());
    }

    public double getHeight() {
        return pref.getDouble("height", getMinHeight());
    }

    public void setWidth(final double width) {
        pref.putDouble("width", width);
    }

    public void setHeight(final double height) {
        pref.putDouble("height", height);
    }

    public int getPrecision() {
        return pref.getInt("precision", 40);
    }

    public void setPrecision(final int precision) {
        // The cached context is replaced here so getMathContext uses the new precision at once,
        // though it is ignored while the double library is selected.
        mathContext = new MathContext(precision);
        pref.putInt("precision", precision);
    }

    /**
     * Fixed at 15 digits and returned whenever the double library is active, whatever the stored
     * precision.
     */
    private static final MathContext mathContextDouble = new MathContext(15);
    private final int defaultMathLibrary;
    private MathContext mathContext = null;

    public MathContext getMathContext() {
        if (getMathLibrary() == MATH_LIBRARY_DOUBLE) {
            return mathContextDouble;
        }
        // Built lazily from the stored precision, which defaults to 40 digits.
        if (mathContext == null) {
            mathContext = new MathContext(getPrecision());
        }
        return mathContext;
    }

    public boolean isComma() {
        return pref.getBoolean("comma", true);
    }

    public void setComma(final boolean comma) {
        pref.putBoolean("comma", comma);
    }

    public boolean isLimitDecimalPlaces() {
        return pref.getBoolean("limit-decimal-places", false);
    }

    public void setLimitDecimalPlaces(final boolean limitDecimalPlaces) {
        pref.putBoolean("limit-decimal-places", limitDecimalPlaces);
    }

    public int getDecimalPlaces() {
        return pref.getInt("decimal-places", 10);
    }

    public void setDecimalPlaces(final int decimalPlaces) {
        pref.putInt("decimal-places", decimalPlaces);
    }

    public boolean isFixDecimalPlaces() {
        return pref.getBoolean("fix-decimal-places", false);
    }

    public void setFixDecimalPlaces(final boolean fixDecimalPlaces) {
        pref.putBoolean("fix-decimal-places", fixDecimalPlaces);
    }

    public int getShowScientific() {
        return pref.getInt("show-scientific", 1);
    }

    public void setShowScientific(final int showScientific) {
        pref.putInt("show-scientific", showScientific);
    }

    public int getScientificMaxE() {
        return pref.getInt("scientific-max-e", 5);
    }

    public void setScientificMaxE(final int scientificMaxE) {
        pref.putInt("scientific-max-e", scientificMaxE);
    }

    /**
     * Zero marks the value as not yet loaded from the node.
     */
    protected int angleUnit = 0;

    public int getAngleUnit() {
        // Without the advanced keypad the result is always 2, ignoring both the cache and the
        // stored value.
        if (!isAdvancedKeypad()) {
            return 2;
        }
        // A stored 0 is read again on every call, because 0 doubles as the not-loaded marker.
        if (angleUnit == 0) {
            angleUnit = pref.getInt("angle-unit", 2);
        }
        return angleUnit;
    }

    public void setAngleUnit(final int angleUnit) {
        this.angleUnit = angleUnit;
        pref.putInt("angle-unit", angleUnit);
    }

    public boolean isFraction() {
        // Fraction mode counts only with the advanced keypad, so turning the keypad off also turns
        // fraction math off.
        if (!isAdvancedKeypad()) {
            return false;
        }
        return pref.getBoolean("fraction", false);
    }

    public void setFraction(final boolean fraction) {
        pref.putBoolean("fraction", fraction);
        // The evaluator is swapped at once so the new fraction setting takes effect on the next
        // evaluation.
        updateMathLibrary(); 
    }

    public boolean isAdvancedKeypad() {
        if (License.isGC3()) {
            return true;
        } else {
            return pref.getBoolean("advanced", true);
        }
    }

    public void setAdvancedKeypad(final boolean advanced) {
        pref.putBoolean("advanced", advanced);
    }

    public boolean isAutoStart() {
        return pref.getBoolean("auto-start", false);
    }

    public void setAutoStart(final boolean autoStart) {
        pref.putBoolean("auto-start", autoStart);
    }

    public int getTaskbar() {
        return pref.getInt("taskbar", 0);
    }

    public void setTaskbar(final int choice) {
        pref.putInt("taskbar", choice);
    }

    public BigDecimal getSolveEquationRangeFrom() {
        // The range is stored as text to keep exact decimals, and stored text that is not a number
        // makes the BigDecimal constructor throw NumberFormatException.
        return new BigDecimal(pref.get("solve-equation-from", "-1000"));
    }

    public BigDecimal getSolveEquationRangeTo() {
        return new BigDecimal(pref.get("solve-equation-to", "1000"));
    }

    public BigDecimal getSolveEquationStepSize() {
        return new BigDecimal(pref.get("solve-equation-step", "0.1"));
    }

    public float getTrialVersion() {
        return pref.getFloat("tv", 0f);
    }

    public void setTrialVersion(final float trialVersion) {
        pref.putFloat("tv", trialVersion);
    }

    public int getInputBase() {
        return License.isGC3() ? 10 : pref.getInt("input-base", 10);
    }

    public void setInputBase(final int inputBase) {
        pref.putInt("input-base", inputBase);
    }

    public int getOutputBase() {
        return License.isGC3() ? 10 : pref.getInt("output-base", 10);
    }

    public void setOutputBase(final int outputBase) {
        pref.putInt("output-base", outputBase);
    }
    /**
     * -1 marks the library as not yet loaded.
     */
    private int mathLibrary = -1;

    public int getMathLibrary() {
        if (mathLibrary == -1) {
            // Stored values above 2 are clamped, so a stored 5 gives 2, while lower values such as
            // 0 pass through unchanged.
            mathLibrary = License.isGC3() ? MATH_LIBRARY_DOUBLE : pref.getInt("math-library", defaultMathLibrary);
            if (mathLibrary > MATH_LIBRARY_APFLOAT) {
                mathLibrary = MATH_LIBRARY_APFLOAT;
            }
        }
        return mathLibrary;
    }

    public void setMathLibrary(final int mathLibrary) {
        // This does not reinstall the evaluator; updateMathLibrary has to be called for the change
        // to take effect.
        this.mathLibrary = mathLibrary;
        pref.putInt("math-library", mathLibrary);
    }

    public void updateMathLibrary() {
        // Fraction mode takes precedence, so it uses FractionMathLib even when the double library
        // is selected, and every branch also installs a new EquationSolver.
        if (isFraction()) {
            Evaluator.setInstance(new Evaluator<>(new FractionMathLib()));
            EquationSolver.setInstance(new EquationSolver<>());
        } else if (getMathLibrary() == MATH_LIBRARY_DOUBLE) {
            Evaluator.setInstance(new Evaluator<>(new DoubleMathLib()));
            EquationSolver.setInstance(new EquationSolver<>());
        } else {
            Evaluator.setInstance(new Evaluator<>(new ApfloatMathLib()));
            EquationSolver.setInstance(new EquationSolver<>());
        }
    }

    public void setPath(final String path) {
        pref.put("path", path);
    }

    public String getPath() {
        // Returns null when no path has been stored.
        return pref.get("path", null);
    }

    public String getFile(int i) {
        // An empty string marks an unused slot.
        return pref.get("file" + i, "");
    }

    /**
     * Reads slots until the first empty one, drops any entry equal to file and inserts file at the
     * front before rewriting the slots. Example: [a, b, c] plus b becomes [b, a, c].
     */
    public void addFile(final String file) {
        final int n = 4;
        final List<String> files = new ArrayList<>(n + 1);
        for (int i = 0; i < n; i++) {
            final String file_i = getFile(i);
            if (file_i.isEmpty()) {
                break;
            }
            if (!file_i.equals(file)) {
                files.add(file_i);
            }
        }
        files.add(0, file);
        for (int i = 0; i < files.size(); i++) {
            pref.put("file" + i, files.get(i));
        }
    }

    /**
     * Shifts each later entry down by one slot, stopping once an empty slot has been copied, then
     * blanks file3. Example: [a, b, c] with index 0 becomes file0 = b, file1 = c, file2 and file3
     * empty.
     */
    public void removeFile(final int index) {
        final int n = 4;
        for (int i = index; i < n - 1; i++) {
            final String file_i = getFile(i + 1);
            pref.put("file" + i, file_i);
            if (file_i.isEmpty()) {
                break;
            }
        }
        pref.put("file" + (n - 1), "");
    }

    public int getNumberFormat() {
        return pref.getInt("format", 0);
    }

    public void setNumberFormat(final int numberFormat) {
        pref.putInt("format", numberFormat);
    }

    public boolean isLastRunSuccessful() {
        return pref.getBoolean("success", true);
    }

    public void setLastRunSuccessful(final boolean successful) {
        pref.putBoolean("success", successful);
    }

    public boolean isFeedbackGiven() {
        return pref.getBoolean("feedback", false);
    }

    public void setFeedbackGiven() {
        pref.putBoolean("feedback", true);
    }

    public void setEmail(final String email) {
        pref.put("email", email);
    }

    public String getEmail() {
        return pref.get("email", "");
    }

    public boolean isPromptReviewEnabled() {
        return pref.getBoolean("review", true);
    }

    public void setPromptReviewEnabled(final boolean enabled) {
        pref.putBoolean("review", enabled);
    }

    public void setMultipleInstance(final boolean allowed) {
        pref.putBoolean("instance", allowed);
    }

    public boolean isMultipleInstance() {
        // When License.isSMC is true, multiple instances are never allowed, whatever is stored.
        if (License.isSMC()) {
            return false;
        }
        return pref.getBoolean("instance", false);
    }

    public boolean isPromptForumEnabled() {
        return pref.getBoolean("forum", true);
    }

    public void setTheme(int theme) {
        pref.putInt("theme", theme);
    }

    public int getTheme() {
        // The default of 2 is the value isThemeDark tests for.
        return pref.getInt("theme", 2);
    }

    public boolean isThemeClassic() {
        return getTheme() == 0;
    }

    public boolean isThemeLight() {
        return getTheme() == 1;
    }

    public boolean isThemeDark() {
        return getTheme() == 2;
    }
}
