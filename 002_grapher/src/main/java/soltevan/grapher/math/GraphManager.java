package soltevan.grapher.math;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import javafx.scene.chart.XYChart;

import soltevan.calculator.gui.EquationPanel;
import soltevan.calculator.math.FunctionManager;

/**
 * The graphs of the equation list. STUB: the graph issues fill it.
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

    public void calculateAll(final boolean enter) {
    }

    public void draw(final EquationPanel eqPanel, final boolean enter) {
    }

    public void drawAll(final boolean onlyWithVariables, final boolean redrawAxis) {
    }

    public boolean isSliderAnimationRunning() {
        for (final EquationPanel eqPanel : eqPanels) {
            if (eqPanel.isAnimButton()) {
                return true;
            }
        }
        return false;
    }

    public void zoom(final BigDecimal factor, final boolean in) {
    }

    public void zoomAll() {
    }

    public boolean zoomAll(final Graph graph) {
        return false;
    }
}
