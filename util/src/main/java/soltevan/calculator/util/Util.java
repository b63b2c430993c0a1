/*
 * Static helpers shared by the calculator: error and warning alerts styled with the JMetro theme,
 * a cancellable progress dialog tied to a stream, number parsing through the current Evaluator's
 * math library, and formatting of results under the Config display settings. Methods ending in Fx
 * call JavaFX directly and must run on the FX thread, while the others route their dialog work
 * through runFx. The cancel dialog keeps its state in two static fields: showCancelDialog sets
 * them, a Cancel click closes the stream, and closeCancelDialog ends the dialog without closing
 * it.
 */
package soltevan.calculator.util;

import java.io.*;
import java.math.*;

import javafx.application.Platform;
import javafx.scene.*;
import javafx.scene.control.*;
import javafx.scene.control.Alert.AlertType;

import org.apfloat.*;

import jfxtras.styles.jmetro.*;

import soltevan.calculator.gui.MainPanel;
import soltevan.calculator.math.*;

public class Util {
    public static final boolean DEBUG = false;
    public static final boolean APPSTORE = false;

    /**
     * The dialog currently shown by showCancelDialog, or null; read and written only inside runFx
     * tasks.
     */
    private static Alert cancelDialog;
    /**
     * Set true only when the user cancels, just before the stream is closed, so by the time a read
     * fails on the closed stream the flag already reads true.
     */
    private static boolean cancelDialogStreamClosed;

    /**
     * Creates the per-user hidden folder on demand, ignoring the mkdirs result, and returns its
     * path ending in a separator so callers can append a file name directly.
     */
    public static String getAppDataDir() {
        File dir = new File(System.getProperty("user.home"), "." + License.executableName);
        dir.mkdirs();
        return dir.getAbsolutePath() + File.separator;
    }

    /**
     * A CancelException anywhere in the cause chain means the user stopped the work, so only the
     * stack trace is printed.
     */
    public static void reportError(Throwable e) {
        e.printStackTrace();
        for (Throwable cause = e; cause != null; cause = cause.getCause()) {
            if (cause instanceof CancelException) {
                return;
            }
        }
        // Descends while a message is absent or only the default one a wrapper copies from its
        // cause: new RuntimeException(new IOException("disk full")) has the message
        // "java.io.IOException: disk full", equal to its cause's toString, so the alert shows
        // "disk full".
        Throwable cause = e;
        while (cause.getCause() != null && (cause.getMessage() == null || cause.getMessage().equals(cause.getCause().toString()))) {
            cause = cause.getCause();
        }
        String message = cause.getMessage() == null ? cause.toString() : cause.getMessage();
        runFx(() -> showAlertAndWaitFx(AlertType.ERROR, message));
    }

    public static void reportError(String message) {
        System.out.println("Error: " + message);
        runFx(() -> showAlertAndWaitFx(AlertType.ERROR, message));
    }

    public static void reportWarning(String message) {
        System.out.println("Warning: " + message);
        runFx(() -> showAlertAndWaitFx(AlertType.WARNING, message));
    }

    public static void reportWarningAndWaitFx(String message) {
        System.out.println("Warning: " + message);
        showAlertAndWaitFx(AlertType.WARNING, message);
    }

    public static void showMessageDialogFx(AlertType type, String message) {
        showAlertAndWaitFx(type, message);
    }

    /**
     * Must run on the FX thread, since showAndWait blocks it until the dialog closes; returns the
     * chosen button, or null when the dialog closes without one.
     */
    public static ButtonType showAlertAndWaitFx(AlertType type, String message, ButtonType... buttons) {
        return createAlert(type, message, buttons).showAndWait().orElse(null);
    }

    private static Alert createAlert(AlertType type, String message, ButtonType... buttons) {
        Alert alert = new Alert(type, message, buttons);
        alert.setTitle(License.productName());
        // A null header drops the header area so only the message shows.
        alert.setHeaderText(null);
        applyJMetro(alert.getDialogPane().getScene());
        return alert;
    }

    /**
     * On the FX thread the task runs at once and synchronously; from any other thread it is
     * queued, runs later in post order, and this call returns first.
     */
    public static void runFx(Runnable runnable) {
        if (Platform.isFxApplicationThread()) {
            runnable.run();
        } else {
            Platform.runLater(runnable);
        }
    }

    public static void applyJMetro(Scene scene) {
        Config config = Config.getInstance();
        // Classic theme, or no Config yet, leaves the default JavaFX look.
        if (scene == null || config == null || config.isThemeClassic()) {
            return;
        }
        new JMetro(scene, config.isThemeDark() ? Style.DARK : Style.LIGHT);
    }

    public static void clearFocusFx() {
        MainPanel mainPanel = MainPanel.getInstance();
        if (mainPanel != null && mainPanel.getResultTextArea().getScene() != null) {
            mainPanel.getResultTextArea().getScene().getRoot().requestFocus();
        }
    }

    public static void setEnable(boolean enable, Node[] nodes) {
        for (Node node : nodes) {
            node.setDisable(!enable);
        }
    }

    /**
     * Any runtime failure of the current math library's parser surfaces as a NumberFormatException
     * carrying the input text, so callers need to catch one type.
     */
    public static Number createNumber(String text) {
        try {
            return Evaluator.getInstance().getMath().createNumber(text);
        } catch (RuntimeException e) {
            throw e instanceof NumberFormatException ? e : new NumberFormatException(text);
        }
    }

    /** Scientific display: 0 never, 1 past getScientificMaxE(), 2 always. */
    public static String roundCalResult(Number number) {
        // Builds the text in steps: convert to BigDecimal, choose plain or scientific, round, trim
        // zeros, add grouping commas, append the exponent.
        Config config = Config.getInstance();
        if (number instanceof Double d && !Double.isFinite(d) || number instanceof Aprational q && !q.isInteger() && config.isFraction()) {
            return number.toString(); // Infinity, NaN or a/b
        }
        // Fractions are divided under the configured MathContext and Apfloats rounded to it; any
        // other Number keeps 15 significant digits, so the Double 1/3.0, printed as
        // 0.3333333333333333, becomes 0.333333333333333.
        BigDecimal value = number instanceof Aprational q
                ? new BigDecimal(q.numerator().toBigInteger()).divide(new BigDecimal(q.denominator().toBigInteger()), config.getMathContext())
                : number instanceof Apfloat a ? new BigDecimal(a.toString(true)).round(config.getMathContext())
                : new BigDecimal(number.toString()).round(new MathContext(15));
        // -1 means no decimal-place rounding.
        int places = config.isLimitDecimalPlaces() || config.isFixDecimalPlaces() ? config.getDecimalPlaces() : -1;
        // Decimal exponent of the leading digit: 1234567 has precision 7 and scale 0, giving 6;
        // 0.333 has precision 3 and scale 3, giving -1.
        int exponent = value.signum() == 0 ? 0 : value.precision() - value.scale() - 1;
        boolean scientific = config.getShowScientific() == 2 || (config.getShowScientific() == 1 && Math.abs(exponent) > config.getScientificMaxE());
        if (scientific && places >= 0 && value.signum() != 0) {
            // Rounding the mantissa may carry into a new digit: 9.999 to 1.00E1.
            value = value.round(new MathContext(places + 1, RoundingMode.HALF_UP));
            exponent = value.precision() - value.scale() - 1;
        }
        // Leaves a mantissa from 1 up to 10: 0.333 with exponent -1 becomes 3.33.
        value = scientific ? value.movePointLeft(exponent) : value;
        if (places >= 0) {
            value = value.setScale(places, RoundingMode.HALF_UP);
        }
        // With fixed places the zeros added by setScale stay, giving 2.00 for 2.
        if (!config.isFixDecimalPlaces()) {
            value = value.stripTrailingZeros();
        }
        String text = value.toPlainString();
        if (config.isComma()) {
            // Appending a dot makes a number without one split at its end; the regex puts a comma
            // before each run of three digits up to there but not after a leading minus, so
            // -1234567 gives -1,234,567.
            int dot = (text + ".").indexOf('.');
            text = text.substring(0, dot).replaceAll("\\B(?=(\\d{3})+$)", ",") + text.substring(dot);
        }
        return scientific ? text + "E" + exponent : text;
    }

    public static ObjectInputStream createObjectInputStream(InputStream inputStream) throws IOException {
        return new ObjectInputStream(inputStream);
    }

    /**
     * Resets the flag on the calling thread before queueing the dialog; show does not block, so
     * the caller goes on using the stream while the dialog is up.
     */
    public static void showCancelDialog(String message, Closeable stream) {
        cancelDialogStreamClosed = false;
        runFx(() -> {
            Alert dialog = cancelDialog = createAlert(AlertType.NONE, message + "...", ButtonType.CANCEL);
            // Hidden fires on every close; only a Cancel result closes the stream, because
            // closeCancelDialog sets another result first.
            dialog.setOnHidden(e -> {
                if (dialog.getResult() == ButtonType.CANCEL) {
                    try {
                        cancelDialogStreamClosed = true;
                        stream.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            });
            dialog.show();
        });
    }

    public static boolean isCancelDialogStreamClosed() {
        return cancelDialogStreamClosed;
    }

    /**
     * Queued through runFx like the opening, so a close from the same worker thread runs after the
     * dialog exists; clearing the field makes later calls do nothing.
     */
    public static void closeCancelDialog() {
        runFx(() -> {
            if (cancelDialog != null) {
                // Else close() would take Cancel as the result.
                cancelDialog.setResult(ButtonType.CLOSE);
                cancelDialog.close();
                cancelDialog = null;
            }
        });
    }
}
