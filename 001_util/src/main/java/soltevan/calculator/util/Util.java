package soltevan.calculator.util;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Optional;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;

import org.apfloat.Apfloat;
import org.apfloat.Aprational;

import jfxtras.styles.jmetro.JMetro;
import jfxtras.styles.jmetro.Style;

import soltevan.calculator.gui.MainPanel;
import soltevan.calculator.math.CancelException;
import soltevan.calculator.math.Evaluator;

public class Util {
    public static final boolean DEBUG = false;
    public static final boolean APPSTORE = false;

    private static final MathContext DOUBLE_DIGITS = new MathContext(15);
    private static Alert cancelDialog;
    private static boolean cancelDialogStreamClosed;

    public static String getAppDataDir() {
        final File dir = new File(System.getProperty("user.home"), "." + License.executableName);
        dir.mkdirs();
        return dir.getAbsolutePath() + File.separator;
    }

    public static void reportError(final Throwable e) {
        e.printStackTrace();
        for (Throwable cause = e; cause != null; cause = cause.getCause()) {
            if (cause instanceof CancelException) {
                return;
            }
        }
        Throwable cause = e;
        while (cause.getCause() != null && (cause.getMessage() == null || cause.getMessage().equals(cause.getCause().toString()))) {
            cause = cause.getCause();
        }
        reportError(cause.getMessage() == null ? cause.toString() : cause.getMessage(), false);
    }

    public static void reportError(final String message) {
        reportError(message, true);
    }

    private static void reportError(final String message, final boolean print) {
        if (print) {
            System.out.println("Error: " + message);
        }
        runFx(() -> showMessageDialogFx(AlertType.ERROR, message));
    }

    public static void reportWarning(final String message) {
        System.out.println("Warning: " + message);
        runFx(() -> showMessageDialogFx(AlertType.WARNING, message));
    }

    public static void reportWarningAndWaitFx(final String message) {
        System.out.println("Warning: " + message);
        showAlertAndWaitFx(AlertType.WARNING, message);
    }

    public static void showMessageDialogFx(final AlertType type, final String message) {
        showAlertAndWaitFx(type, message);
    }

    public static ButtonType showAlertAndWaitFx(final AlertType type, final String message, final ButtonType... buttons) {
        final Alert alert = new Alert(type, message, buttons);
        alert.setTitle(License.productName());
        alert.setHeaderText(null);
        applyJMetro(alert.getDialogPane().getScene());
        final Optional<ButtonType> result = alert.showAndWait();
        return result.orElse(null);
    }

    private static void runFx(final Runnable runnable) {
        if (Platform.isFxApplicationThread()) {
            runnable.run();
        } else {
            Platform.runLater(runnable);
        }
    }

    public static void applyJMetro(final Scene scene) {
        final Config config = Config.getInstance();
        if (scene == null || config == null || config.isThemeClassic()) {
            return;
        }
        new JMetro(scene, config.isThemeDark() ? Style.DARK : Style.LIGHT);
    }

    public static void clearFocusFx() {
        final MainPanel mainPanel = MainPanel.getInstance();
        if (mainPanel != null && mainPanel.getResultTextArea().getScene() != null) {
            mainPanel.getResultTextArea().getScene().getRoot().requestFocus();
        }
    }

    public static void setEnable(final boolean enable, final Node[] nodes) {
        for (final Node node : nodes) {
            node.setDisable(!enable);
        }
    }

    public static Number createNumber(final String text) {
        try {
            return Evaluator.getInstance().getMath().createNumber(text.trim().replace(",", ""));
        } catch (NumberFormatException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new NumberFormatException(text);
        }
    }

    /**
     * The display text of a result per Config: decimal places (limited, fixed), scientific
     * (0 never, 1 past getScientificMaxE(), 2 always) as 3.33E-1, digit grouping, a/b fractions.
     */
    public static String roundCalResult(final Number number) {
        final Config config = Config.getInstance();
        if (number instanceof Double d && !Double.isFinite(d)) {
            return d.toString();
        } else if (number instanceof Aprational q && !q.isInteger() && config.isFraction()) {
            return q.numerator() + "/" + q.denominator();
        }
        BigDecimal value = number instanceof Aprational q
                ? new BigDecimal(q.numerator().toBigInteger()).divide(new BigDecimal(q.denominator().toBigInteger()), config.getMathContext())
                : number instanceof Apfloat a ? new BigDecimal(a.toString(true)).round(config.getMathContext())
                : new BigDecimal(number.toString()).round(DOUBLE_DIGITS);
        final int places = config.isLimitDecimalPlaces() || config.isFixDecimalPlaces() ? config.getDecimalPlaces() : -1;
        int exponent = value.signum() == 0 ? 0 : value.precision() - value.scale() - 1;
        final boolean scientific = config.getShowScientific() == 2 || (config.getShowScientific() == 1 && Math.abs(exponent) > config.getScientificMaxE());
        if (scientific && places >= 0 && value.signum() != 0) {
            // Rounding the mantissa may carry into a new digit: 9.999 to 1.00E1.
            value = value.round(new MathContext(places + 1, RoundingMode.HALF_UP));
            exponent = value.precision() - value.scale() - 1;
        }
        value = scientific ? value.movePointLeft(exponent) : value;
        if (places >= 0) {
            value = value.setScale(places, RoundingMode.HALF_UP);
        }
        if (!config.isFixDecimalPlaces()) {
            value = value.stripTrailingZeros();
        }
        String text = value.toPlainString();
        if (config.isComma()) {
            final int dot = (text + ".").indexOf('.');
            text = text.substring(0, dot).replaceAll("\\B(?=(\\d{3})+$)", ",") + text.substring(dot);
        }
        return scientific ? text + "E" + exponent : text;
    }

    public static ObjectInputStream createObjectInputStream(final InputStream inputStream) throws IOException {
        return new ObjectInputStream(inputStream);
    }

    public static void showCancelDialog(final String message, final Closeable stream) {
        cancelDialogStreamClosed = false;
        runFx(() -> {
            cancelDialog = new Alert(AlertType.NONE, message + "...", ButtonType.CANCEL);
            cancelDialog.setTitle(License.productName());
            cancelDialog.setHeaderText(null);
            applyJMetro(cancelDialog.getDialogPane().getScene());
            cancelDialog.setOnHidden(e -> {
                if (cancelDialog != null && cancelDialog.getResult() == ButtonType.CANCEL) {
                    try {
                        cancelDialogStreamClosed = true;
                        stream.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            });
            cancelDialog.show();
        });
    }

    public static boolean isCancelDialogStreamClosed() {
        return cancelDialogStreamClosed;
    }

    public static void closeCancelDialog() {
        runFx(() -> {
            if (cancelDialog != null) {
                final Alert dialog = cancelDialog;
                cancelDialog = null;
                dialog.setResult(ButtonType.CLOSE);
                dialog.close();
            }
        });
    }
}
