package soltevan.calculator.util;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.Optional;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;

import jfxtras.styles.jmetro.JMetro;
import jfxtras.styles.jmetro.Style;

import soltevan.calculator.gui.MainPanel;
import soltevan.calculator.math.CancelException;
import soltevan.calculator.math.Evaluator;

public class Util {
    public static final boolean DEBUG = false;
    public static final boolean APPSTORE = false;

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
        return Evaluator.getInstance().getMath().createNumber(text);
    }

    public static String roundCalResult(final Number number) {
        return String.valueOf(number);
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
