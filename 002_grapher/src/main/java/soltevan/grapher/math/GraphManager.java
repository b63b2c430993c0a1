package soltevan.grapher.math;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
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

/**
 * The graphs of the equation list.
 */
public class GraphManager extends FunctionManager {
    public final Map<XYChart.Series<Number, Number>, DrawAttributes> seriesToGraphMap = new HashMap<>();

    public static GraphManager getInstance() {
        if (instance == null) {
            new GraphManager();
        }
        return (GraphManager) instance;
    }

    @Override
    public Graph get(final EquationPanel eqPanel) {
        return (Graph) super.get(eqPanel);
    }

    public Graph getCurrentGraph() {
        return currentEqPanel == null ? null : get(currentEqPanel);
    }

    public DrawAttributes getCurrentDrawAttributes() {
        final Graph graph = getCurrentGraph();
        return graph == null ? null : graph.drawAttributes;
    }

    /**
     * Parses every line (so each one's names are defined for the others), decides its type and
     * computes the result of each line that is no graph.
     */
    public void calculateAll(final boolean enter) {
        BigMath.setCancel(false);
        final ArrayList<EquationPanel> panels = new ArrayList<>(eqPanels);
        for (final EquationPanel eqPanel : panels) {
            get(eqPanel).parse();
        }
        for (final EquationPanel eqPanel : panels) {
            final Graph graph = get(eqPanel);
            if (graph.updateType(enter)) {
                MainPanel.getInstance().updateEqPanel(eqPanel);
            }
            if (graph.drawAttributes.isNone()) {
                graph.calculate();
            }
        }
    }

    /** Draws one line; on Enter the tab follows its graph. */
    public void draw(final EquationPanel eqPanel, final boolean enter) {
        final Graph graph = eqPanel == null ? null : get(eqPanel);
        if (graph != null) {
            if (enter && graph.drawAttributes.isGraph()) {
                MainPanel.getInstance().syncSheet(eqPanel);
            }
            draw(graph);
        }
    }

    /** A graph that cannot be computed (an unknown name while typing) is only cleared. */
    private static void draw(final Graph graph) {
        try {
            graph.draw();
        } catch (CancelException e) {
            throw e;
        } catch (RuntimeException e) {
            System.out.println("Not drawn: " + graph.getEquation(1) + ": " + e.getMessage());
            graph.clear();
        }
    }

    /** Draws every line, or only those that use a name some line defines (a slider moved). */
    public void drawAll(final boolean onlyWithVariables, final boolean redrawAxis) {
        if (redrawAxis) {
            Platform.runLater(Axis2D.instance::drawBackground);
        }
        final ArrayList<EquationPanel> panels = new ArrayList<>(eqPanels);
        final Set<String> defined = new HashSet<>();
        for (final EquationPanel eqPanel : panels) {
            final MathExpression eq = get(eqPanel).getEquation(1);
            if (eq != null && eq.getDefinedName() != null) {
                defined.add(eq.getDefinedName());
            }
        }
        for (final EquationPanel eqPanel : panels) {
            final Graph graph = get(eqPanel);
            boolean uses = !onlyWithVariables || !graph.isDrawable();
            for (int i = 1; i <= 3 && !uses; i++) {
                final MathExpression eq = graph.getEquation(i);
                uses = eq != null && eq.getNames().stream().anyMatch(defined::contains);
            }
            if (uses) {
                draw(graph);
            }
        }
    }

    public boolean isSliderAnimationRunning() {
        for (final EquationPanel eqPanel : eqPanels) {
            if (eqPanel.isAnimButton()) {
                return true;
            }
        }
        return false;
    }

    /** Zooms the sheet shown about its centre. */
    public void zoom(final BigDecimal factor, final boolean in) {
        final AxisAttributes axis = Axis.getCurrentAxis().getAxisAttributes();
        for (int i = 0; i < (axis.is3D ? 3 : 2); i++) {
            final BigDecimal centre = axis.from[i].add(axis.to[i]).divide(BigMath.TWO);
            final BigDecimal half = axis.to[i].subtract(axis.from[i]).divide(BigMath.TWO);
            final BigDecimal newHalf = in ? half.divide(factor, MathContext.DECIMAL64) : half.multiply(factor);
            axis.from[i] = centre.subtract(newHalf).round(MathContext.DECIMAL64).stripTrailingZeros();
            axis.to[i] = centre.add(newHalf).round(MathContext.DECIMAL64).stripTrailingZeros();
        }
    }

    /** Fits the sheet shown to the points of its drawable graphs, or back to the default range. */
    public void zoomAll() {
        final AxisAttributes axis = Axis.getCurrentAxis().getAxisAttributes();
        final int dim = axis.is3D ? 3 : 2;
        final double[] min = {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE}, max = {-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        for (final EquationPanel eqPanel : new ArrayList<>(eqPanels)) {
            final Graph graph = get(eqPanel);
            if (graph.isDrawable() && graph.drawAttributes.is3D() == axis.is3D) {
                for (final Number[] row : new ArrayList<>(graph.drawAttributes.coords)) {
                    final double[] p = graph.tablePoint(row);
                    for (int i = 0; p != null && i < dim; i++) {
                        if (Double.isFinite(p[i])) {
                            min[i] = Math.min(min[i], p[i]);
                            max[i] = Math.max(max[i], p[i]);
                        }
                    }
                }
            }
        }
        final AxisAttributes defaults = new AxisAttributes(axis.is3D);
        for (int i = 0; i < dim; i++) {
            final boolean none = min[i] > max[i];
            final double margin = none || max[i] > min[i] ? 0 : Math.max(Math.abs(min[i]) / 10, 1);
            axis.from[i] = none ? defaults.from[i] : round(min[i] - margin, RoundingMode.FLOOR);
            axis.to[i] = none ? defaults.to[i] : round(max[i] + margin, RoundingMode.CEILING);
        }
    }

    /**
     * Fits the graph's sheet to its table points with a margin, at two significant digits;
     * whether the range changed.
     */
    public boolean zoomAll(final Graph graph) {
        final int dim = graph.drawAttributes.is3D() ? 3 : 2;
        final double[] min = {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE}, max = {-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        for (Number[] row : new ArrayList<>(graph.drawAttributes.coords)) {
            final double[] p = graph.tablePoint(row);
            for (int i = 0; p != null && i < dim; i++) {
                min[i] = Math.min(min[i], p[i]);
                max[i] = Math.max(max[i], p[i]);
            }
        }
        if (min[0] > max[0]) return false;
        final AxisAttributes axis = (dim == 3 ? Axis3D.instance : Axis2D.instance).getAxisAttributes();
        boolean changed = false;
        for (int i = 0; i < dim; i++) {
            final double margin = max[i] > min[i] ? (max[i] - min[i]) / 10 : Math.max(Math.abs(min[i]) / 10, 1);
            final BigDecimal from = round(min[i] - margin, RoundingMode.FLOOR), to = round(max[i] + margin, RoundingMode.CEILING);
            if (from.compareTo(axis.from[i]) != 0 || to.compareTo(axis.to[i]) != 0) {
                axis.from[i] = from;
                axis.to[i] = to;
                changed = true;
            }
        }
        if (changed) Platform.runLater(() -> AxisSetup.getInstance().updateFx(RedrawAxis.Refresh));
        return changed;
    }

    private static BigDecimal round(final double value, final RoundingMode mode) {
        final BigDecimal rounded = BigDecimal.valueOf(value).round(new MathContext(2, mode));
        return rounded.setScale(Math.max(rounded.scale(), 0));
    }
}
