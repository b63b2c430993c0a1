/*
 * Test harness shared by all GUI tests. start boots the license, config and JavaFX toolkit once
 * and opens the main window on the FX thread. fx runs code on that thread and waits for its
 * result, and waitForDraw blocks until rendering settles. press and enter drive dialogs and
 * equation lines as a user would. start is synchronized, so concurrent first calls share one
 * stage.
 */
package soltevan.grapher;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import soltevan.calculator.gui.EquationPanel;
import soltevan.calculator.gui.event.DialogEvent;
import soltevan.grapher.gui.MainPanel;
import soltevan.grapher.math.Graph;
import soltevan.grapher.math.GraphManager;
import soltevan.grapher.math.GraphRenderer;
import soltevan.grapher.util.Config;
import soltevan.grapher.util.LicenseGC3;

/**
 * Starts the main window once per test JVM through the program's own start, without Log.init
 * (which would send the test output to Events.log).
 */
public class FxApp {
    /**
     * Null until the first start; after that every caller gets this stage, since Platform.startup
     * can run only once per JVM.
     */
    private static Stage stage;

    public static synchronized Stage start() throws Exception {
        if (stage == null) {
            LicenseGC3.init();
            Config.init();
            Config.getInstance().updateMathLibrary();
            Platform.startup(() -> { });
            // Stages must be created on the FX thread, so construction and MainApplication.start
            // go through fx.
            stage = fx(() -> {
                final Stage s = new Stage();
                new MainApplication().start(s);
                return s;
            });
            waitForDraw();
        }
        return stage;
    }

    public static <T> T fx(final Callable<T> callable) throws Exception {
        final CompletableFuture<T> future = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                future.complete(callable.call());
            } catch (Throwable e) {
                future.completeExceptionally(e);
            }
        });
        // A 30-second limit turns a hung FX thread into a TimeoutException instead of a stuck
        // test.
        return future.get(30, TimeUnit.SECONDS);
    }

    public static void fx(final Runnable runnable) throws Exception {
        fx(() -> {
            runnable.run();
            return null;
        });
    }

    /**
     * Waits until no draw pass runs and the FX queue is empty.
     */
    public static void waitForDraw() throws Exception {
        // Three rounds, each a 300 ms pause, up to 20 s of waiting while GraphRenderer reports
        // drawing, then an empty fx call that returns only after everything queued before it has
        // run. Repeating catches passes started by events from an earlier round.
        for (int i = 0; i < 3; i++) {
            Thread.sleep(300);
            final long end = System.currentTimeMillis() + 20000;
            while (GraphRenderer.isDrawing() && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            fx(() -> { });
        }
    }

    /**
     * Presses the button of the open dialog whose text starts so; returns the dialog's text.
     */
    public static String press(final String button) {
        for (final Window window : Window.getWindows()) {
            // Uses the first window whose root is a DialogPane; if no button text starts with the
            // prefix nothing is clicked, but the text is still returned.
            if (window.getScene().getRoot() instanceof DialogPane pane) {
                pane.getButtonTypes().stream().filter(b -> b.getText().startsWith(button)).findFirst()
                        .ifPresent(b -> ((Button) pane.lookupButton(b)).fire());
                return pane.getContentText();
            }
        }
        // null when no dialog is open.
        return null;
    }

    /**
     * Types text into the last line, makes it current and presses Enter; that line's graph.
     */
    public static Graph enter(final String text) throws Exception {
        final EquationPanel panel = fx(() -> {
            final EquationPanel p = GraphManager.getInstance().getEqPanels().get(GraphManager.getInstance().getEqPanels().size() - 1);
            // Marks the line current before editing it, then reports Enter straight to MainPanel,
            // with no text field involved.
            GraphManager.getInstance().setCurrentEqPanel(p);
            p.setEqText(1, text);
            mainPanel().eqContainerChanged(p, DialogEvent.ENTER_PRESSED);
            return p;
        });
        waitForDraw();
        return GraphManager.getInstance().get(panel);
    }

    public static MainPanel mainPanel() {
        return MainPanel.getInstance();
    }
}
