/*
 * Runs the grapher's lines: it parses and computes each line, draws one line, all lines, or only
 * lines that depend on a defined name, and sets the current sheet's axis ranges by zooming or by
 * fitting to the graphs' table points. It relies on the inherited panel list, current panel and
 * shared instance, and keeps a map from chart series to draw attributes. calculateAll parses every
 * line before computing any. Both zoomAll methods use bounds to find point extents and round to
 * turn them into axis limits with two significant digits.
 */
package soltevan.grapher.math;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javafx.application.Platform;
import javafx.scene.chart.XYChart;

import soltevan.calculator.gui.EquationPanel;
import soltevan.calculator.math.BigMath;
import soltevan.calculator.math.CancelException;
import soltevan.calculator.math.FunctionManager;
import soltevan.calculator.math.MathExpression;
import soltevan.grapher.gui.AxisSetup;
import soltevan.grapher.gui.MainPanel;
import soltevan.grapher.gui.RedrawAxis;

public class GraphManager extends FunctionManager {
    public final Map<XYChart.Series<Number, Number>, DrawAttributes> seriesToGraphMap = new HashMap<>();

    /**
     * Returns the inherited shared instance cast to GraphManager; when it is null a new manager is
     * created first, and its reference is not kept here.
     */
    public static GraphManager getInstance() {
        if (instance == null) {
            new GraphManager();
        }
        return (GraphManager) instance;
    }

    @Override
    public Graph get(EquationPanel eqPanel) {
        return (Graph) super.get(eqPanel);
    }

    public Graph getCurrentGraph() {
        return currentEqPanel == null ? null : get(currentEqPanel);
    }

    public DrawAttributes getCurrentDrawAttributes() {
        Graph graph = getCurrentGraph();
        return graph == null ? null : graph.drawAttributes;
    }

    /** Parses every line first, so each one's names are defined for the others. */
    public void calculateAll(boolean enter) {
        BigMath.setCancel(false);
        // New may clear the lines while this pass runs: keep the graphs it found.
        ArrayList<Graph> graphs = new ArrayList<>();
        // Iterates over a copy of the panel list, so a change to that list during parsing does not
        // disturb the loop.
        for (EquationPanel eqPanel : new ArrayList<>(eqPanels)) {
            Graph graph = get(eqPanel);
            if (graph != null) {
                graph.parse();
                graphs.add(graph);
            }
        }
        // Second pass: once every line is parsed, each one's type can be settled; lines whose draw
        // attributes report none are only calculated here, not drawn.
        for (Graph graph : graphs) {
            if (graph.updateType(enter)) {
                MainPanel.getInstance().updateEqPanel(graph.getEqPanel());
            }
            if (graph.drawAttributes.isNone()) {
                graph.calculate();
            }
        }
    }

    public void draw(EquationPanel eqPanel, boolean enter) {
        Graph graph = eqPanel == null ? null : get(eqPanel);
        if (graph != null) {
            if (enter && graph.drawAttributes.isGraph()) {
                MainPanel.getInstance().syncSheet(eqPanel);
            }
            draw(graph);
        }
    }

    /** A graph that cannot be computed (an unknown name while typing) is only cleared. */
    private static void draw(Graph graph) {
        try {
            graph.draw();
        } catch (CancelException e) {
            // Cancellation is rethrown so that the general catch below does not swallow it and an
            // aborted pass stops at once.
            throw e;
        } catch (RuntimeException e) {
            System.out.println("Not drawn: " + graph.getEquation(1) + ": " + e.getMessage());
            graph.clear();
        }
    }

    /** Draws every line, or only those that use a name some line defines (a slider moved). */
    public void drawAll(boolean onlyWithVariables, boolean redrawAxis) {
        if (redrawAxis) {
            Platform.runLater(Axis2D.instance::drawBackground);
        }
        ArrayList<EquationPanel> panels = new ArrayList<>(eqPanels);
        Set<String> defined = new HashSet<>();
        // Collects the names defined by each line's first equation; any line using one of them
        // must be redrawn when that name changes.
        for (EquationPanel eqPanel : panels) {
            MathExpression eq = get(eqPanel).getEquation(1);
            if (eq != null && eq.getDefinedName() != null) {
                defined.add(eq.getDefinedName());
            }
        }
        for (EquationPanel eqPanel : panels) {
            Graph graph = get(eqPanel);
            // Lines that are not drawable always pass; otherwise equations 1 to 3 are checked
            // until one uses a defined name.
            boolean uses = !onlyWithVariables || !graph.isDrawable();
            for (int i = 1; i <= 3 && !uses; i++) {
                MathExpression eq = graph.getEquation(i);
                uses = eq != null && eq.getNames().stream().anyMatch(defined::contains);
            }
            if (uses) {
                draw(graph);
            }
        }
    }

    public boolean isSliderAnimationRunning() {
        return eqPanels.stream().anyMatch(EquationPanel::isAnimButton);
    }

    public void zoom(BigDecimal factor, boolean in) {
        AxisAttributes axis = Axis.getCurrentAxis().getAxisAttributes();
        for (int i = 0; i < (axis.is3D ? 3 : 2); i++) {
            // Keeps the centre and scales the half-width: from -10 to 10 with factor 2 zoomed in
            // gives centre 0, half 10, new half 5, so -5 to 5; zooming out gives -20 to 20.
            BigDecimal centre = axis.from[i].add(axis.to[i]).divide(BigMath.TWO);
            BigDecimal half = axis.to[i].subtract(axis.from[i]).divide(BigMath.TWO);
            BigDecimal newHalf = in ? half.divide(factor, MathContext.DECIMAL64) : half.multiply(factor);
            axis.from[i] = centre.subtract(newHalf).round(MathContext.DECIMAL64).stripTrailingZeros();
            axis.to[i] = centre.add(newHalf).round(MathContext.DECIMAL64).stripTrailingZeros();
        }
    }

    /** Fits the sheet shown to the points of its drawable graphs, or back to the default range. */
    public void zoomAll() {
        AxisAttributes axis = Axis.getCurrentAxis().getAxisAttributes();
        int dim = axis.is3D ? 3 : 2;
        double[] min = new double[dim], max = new double[dim];
        bounds(new ArrayList<>(eqPanels).stream().map(this::get)
                .filter(graph -> graph.isDrawable() && graph.drawAttributes.is3D() == axis.is3D).toList(), min, max);
        AxisAttributes defaults = new AxisAttributes(axis.is3D);
        for (int i = 0; i < dim; i++) {
            // An axis with no finite point keeps min above max and falls back to the default
            // range.
            boolean none = min[i] > max[i];
            // A margin is added only when every point has the same value: all x equal to 50 gives
            // margin 5, so 45 to 55.
            double margin = none || max[i] > min[i] ? 0 : Math.max(Math.abs(min[i]) / 10, 1);
            axis.from[i] = none ? defaults.from[i] : round(min[i] - margin, RoundingMode.FLOOR);
            axis.to[i] = none ? defaults.to[i] : round(max[i] + margin, RoundingMode.CEILING);
        }
    }

    /** Fits the graph's sheet to its table points with a margin; whether the range changed. */
    public boolean zoomAll(Graph graph) {
        int dim = graph.drawAttributes.is3D() ? 3 : 2;
        double[] min = new double[dim], max = new double[dim];
        bounds(List.of(graph), min, max);
        // Only the first axis is checked, so a graph with no finite first coordinate leaves the
        // range unchanged.
        if (min[0] > max[0]) return false;
        AxisAttributes axis = (dim == 3 ? Axis3D.instance : Axis2D.instance).getAxisAttributes();
        boolean changed = false;
        for (int i = 0; i < dim; i++) {
            // A spread of 0 to 100 gives margin 10, so -10 to 110 after rounding.
            double margin = max[i] > min[i] ? (max[i] - min[i]) / 10 : Math.max(Math.abs(min[i]) / 10, 1);
            BigDecimal from = round(min[i] - margin, RoundingMode.FLOOR), to = round(max[i] + margin, RoundingMode.CEILING);
            // compareTo ignores scale, so 110 and 1.1E+2 count as equal and do not mark a change.
            if (from.compareTo(axis.from[i]) != 0 || to.compareTo(axis.to[i]) != 0) {
                axis.from[i] = from;
                axis.to[i] = to;
                changed = true;
            }
        }
        // The axis controls are refreshed on the FX thread, and only when a limit actually moved.
        if (changed) Platform.runLater(() -> AxisSetup.getInstance().updateFx(RedrawAxis.Refresh));
        return changed;
    }

    /** The least and greatest finite coordinates of the graphs' points; min above max when none. */
    private static void bounds(List<Graph> graphs, double[] min, double[] max) {
        // Starting min at the largest value and max at the smallest lets any finite point replace
        // both, and leaves min above max when none exists.
        Arrays.fill(min, Double.MAX_VALUE);
        Arrays.fill(max, -Double.MAX_VALUE);
        for (Graph graph : graphs) {
            // Works on a copy of the coordinate rows; rows whose table point is null are skipped.
            for (Number[] row : new ArrayList<>(graph.drawAttributes.coords)) {
                double[] p = graph.tablePoint(row);
                for (int i = 0; p != null && i < min.length; i++) {
                    if (Double.isFinite(p[i])) {
                        min[i] = Math.min(min[i], p[i]);
                        max[i] = Math.max(max[i], p[i]);
                    }
                }
            }
        }
    }

    private static BigDecimal round(double value, RoundingMode mode) {
        // Keeps two significant digits, rounding down for lower limits and up for upper ones: 1234
        // with CEILING gives 1.3E+3, which the next line rescales to 1300.
        BigDecimal rounded = BigDecimal.valueOf(value).round(new MathContext(2, mode));
        return rounded.setScale(Math.max(rounded.scale(), 0));
    }
}
