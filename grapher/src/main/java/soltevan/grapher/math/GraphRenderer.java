/*
 * Runs graph redraws on one background worker and chains them, so at most one drawing task is
 * queued or running at a time. redraw records a request and either starts a JavaFX Task running
 * createDrawTasks or cancels the running one. Every outcome of that task goes to onFinished, which
 * then starts the next slider animation frame, restarts a pending redraw or switches off the
 * refresh indicator. Slider animation loops through animate, which steps the sliders and calls
 * redraw again, paced by the slider delay on a scheduled executor.
 */
package soltevan.grapher.math;

import java.util.ConcurrentModificationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;

import soltevan.calculator.gui.EquationPanel;
import soltevan.calculator.gui.Keyboard;
import soltevan.calculator.math.FunctionManager;
import soltevan.calculator.util.Util;
import soltevan.grapher.gui.DrawSetup;
import soltevan.grapher.gui.MainPanel;
import soltevan.grapher.util.Config;
import soltevan.grapher.util.StatisticsGC3;

public class GraphRenderer {

    /**
     * A single worker thread, so drawing passes run one after another and never overlap.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Delays the next animation frame when a drawing pass finishes sooner than the slider delay.
     */
    private static final ScheduledExecutorService executorScheduled = Executors.newSingleThreadScheduledExecutor();
    /**
     * System.nanoTime at the start of the latest animation frame; onFinished measures the frame's
     * elapsed time from it.
     */
    private static long sliderRenderTime;
    /**
     * Set while a redraw is pending and no task has picked it up yet, so repeated requests
     * collapse into one.
     */
    private static boolean redraw = false;
    private static boolean isDrawing = false;
    /**
     * Cached result of the last isSliderAnimationRunning check; while true, redraw lets a running
     * task finish instead of cancelling it, so animation frames are not interrupted.
     */
    private static boolean isSliderRunning = false;
    /**
     * The queued or running drawing task, or null when idle; only onFinished clears it.
     */
    private static Task<Void> task;

    public static synchronized void redraw() {
        if (redraw) {
            // already requested redraw
            return;
        }
        redraw = true;
        // A cancelled task stays in the field, so the null check below starts no second task until
        // onFinished clears it and, seeing the flag still set, calls back here.
        if (task != null && !isSliderRunning) {
            MainPanel.getInstance().cancel();
            task.cancel();
            // will be re-scheduled from onFinished
        }

        if (task == null) {
            task = new Task<Void>() {
                @Override
                protected Void call() {
                    // Cleared before drawing starts, so a request that arrives during this pass
                    // sets it again and onFinished schedules another pass.
                    redraw = false;
                    createDrawTasks();
                    return null;
                }
            };
            // JavaFX runs these handlers on the application thread, and each of the three end
            // states leads to onFinished, where the chain continues or stops.
            task.setOnSucceeded(GraphRenderer::onFinished);
            task.setOnFailed(GraphRenderer::onFinished);
            task.setOnCancelled(GraphRenderer::onFinished);
            task.exceptionProperty().addListener((observable, oldValue, newValue) -> Util.reportError(new RuntimeException(newValue)));
            executor.submit(task);
        }
    }

    private static synchronized void onFinished(WorkerStateEvent e) {
        task = null;
        // Animation takes priority: a pending request is dropped because the next frame redraws
        // every graph anyway.
        if (isSliderAnimationRunning()) {
            redraw = false;
            // With a slider delay of 0.5 and a frame that started 0.2 s ago, this gives
            // 500,000,000 − 200,000,000 = 300,000,000 ns, so the next frame runs 0.3 s later; a
            // frame slower than the delay starts the next one at once.
            long timeRemaining = (long)(DrawAttributes.getSliderDelayValue() * 1e9f) -
                    (System.nanoTime() - sliderRenderTime);
            if (timeRemaining <= 0) {
                animate();
            } else {
                executorScheduled.schedule(GraphRenderer::animate, timeRemaining, TimeUnit.NANOSECONDS);
            }
        } else if (redraw) {
            // already requested redraw
            redraw = false;
            redraw();
        } else {
            // Nothing is left to draw, so the refresh indicator is switched off on the FX thread.
            Platform.runLater(() -> soltevan.calculator.gui.MainPanel.getInstance().toggleRefreshFx(false));
        }
    }

    /**
     * Runs one animation frame, called either directly from onFinished or on the scheduled
     * executor's thread.
     */
    private static void animate() {
        sliderRenderTime = System.nanoTime();
        // Reported here, since a scheduled frame's exception would stay in its unread future; the
        // frame is still drawn with that slider stopped.
        try {
            animateSliders();
        } catch (RuntimeException e) {
            Util.reportError(e);
        }
        // This event makes createDrawTasks recalculate and redraw every graph.
        MainPanel.getInstance().setEvent(MainPanel.EVENT_SHEET_NO_AXIS);
        redraw();
    }

    private static boolean isSliderAnimationRunning() {
        // Also refreshes the cached flag that redraw reads.
        isSliderRunning = GraphManager.getInstance().isSliderAnimationRunning();
        return isSliderRunning;
    }

    public static boolean isSliderRunning() {
        return isSliderRunning;
    }

    /**
     * Steps each slider whose animation button is on and stores the resulting equation in its
     * graph's attributes. A slider that throws has its button switched off before the exception is
     * rethrown, so later frames skip it; a concurrent change to the panel list is only printed,
     * which ends this frame's stepping.
     */
    private static void animateSliders() {
        try {
            for (EquationPanel panel : GraphManager.getInstance().getEqPanels()) {
                if (panel.isAnimButton()) {
                    DrawAttributes drawAttributes = GraphManager.getInstance().get(panel).drawAttributes;
                    try {
                        drawAttributes.equation1 = panel.animateSlider(drawAttributes.getSliderStepsValue(),
                                !drawAttributes.notAutoReverse);
                    } catch (Exception e) {
                        panel.setAnimButton(false);
                        throw e;
                    }
                }
            }
        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the worker thread. The event last set on MainPanel picks how much is drawn: key
     * presses and setup changes redraw only the current panel, enter also refreshes its variables,
     * and the sheet and recompute events redraw every graph.
     */
    private static void createDrawTasks() {
        isDrawing = true;

        StatisticsGC3.start();
        
        Platform.runLater(() -> soltevan.calculator.gui.MainPanel.getInstance().toggleRefreshFx(true));

        int event = MainPanel.getInstance().getEvent();
        boolean isDrawAll = false;
        EquationPanel currentEqPanel = FunctionManager.getInstance().getCurrentEqPanel();

        // Only the two enter events pass true here.
        GraphManager.getInstance().calculateAll(event == MainPanel.EVENT_ENTER ||
                event == MainPanel.EVENT_SHEET_ENTER);

        if (event == MainPanel.EVENT_KEY_PRESS || event == MainPanel.EVENT_DRAW_SETUP) {
            GraphManager.getInstance().draw(currentEqPanel, false);
        } else if (event == MainPanel.EVENT_ENTER) {
            GraphManager.getInstance().draw(currentEqPanel, true);
            MainPanel.getInstance().addEquationVariables(GraphManager.getInstance().getCurrentEqPanel());
        } else if (event == MainPanel.EVENT_RECOMPUTE) {
            isDrawAll = true;
            Axis3D.instance.clearAmbientScope();
            GraphManager.getInstance().drawAll(false, true);
            MainPanel.getInstance().addEquationVariables();
        } else if (event == MainPanel.EVENT_SHEET) {
            isDrawAll = true;
            GraphManager.getInstance().drawAll(true, true);
        } else if (event == MainPanel.EVENT_SHEET_ENTER) {
            isDrawAll = true;
            GraphManager.getInstance().drawAll(true, false);
            MainPanel.getInstance().addEquationVariables(GraphManager.getInstance().getCurrentEqPanel());
        } else if (event == MainPanel.EVENT_SHEET_NO_AXIS) {
            isDrawAll = true;
            GraphManager.getInstance().drawAll(true, false);
        }

        if (isDrawAll) {
            Axis3D.instance.setTraceSphereVisible(false);
        }

        // Iterates a copy of the panel list. When only the current graph was drawn above, other
        // graphs that show intersections are redrawn here before their intersection lines.
        for (EquationPanel eqPanel : GraphManager.getInstance().getEqPanels().toArray(new EquationPanel[0])) {
            Graph graph = GraphManager.getInstance().get(eqPanel);
            if (graph.drawAttributes.isDrawIntersection() && graph.isDrawable()) {
                if (!isDrawAll && eqPanel != currentEqPanel) {
                    graph.draw();
                }
                graph.drawIntersectionLines();
            }
        }

        isDrawing = false;

        MainPanel.getInstance().updateMainResult();
        Keyboard.getInstance().updateVarList();
        Graph graph = GraphManager.getInstance().getCurrentGraph();
        if (graph == null || !graph.drawAttributes.isTable()) {
            MainPanel.getInstance().updateTable();
        }
        updateEqPanels();
        MainPanel.getInstance().initProgressBar(false, null, 0);
        // Reached only when the pass did not throw.
        Config.getInstance().setLastRunSuccessful(true);

        StatisticsGC3.stop();
    }

    public static boolean isDrawing() {
        return isDrawing;
    }

    /**
     * Queues a draw-setup refresh on the FX thread, then updates each panel whose graph has a
     * first equation.
     */
    protected static void updateEqPanels() {
        Platform.runLater(() -> DrawSetup.getInstance().updateFx(false));

        for (EquationPanel eqPanel : GraphManager.getInstance().getEqPanels()) {
            Graph graph = GraphManager.getInstance().get(eqPanel);
            if (graph.getEquation(1) != null) {
                MainPanel.getInstance().updateEqPanel(eqPanel);
            }
        }
    }
}
