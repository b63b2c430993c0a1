/*
 * Tests 2D graph computation on the 2D tab: an explicit curve's samples and chart series, zoom and
 * zoom-all ranges, line classification, tan poles left unjoined, inequality direction, and an
 * implicit circle traced on its curve. Each test selects tab 0 after a new file and returns to tab
 * 1 afterwards.
 */
package soltevan.grapher.math;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import soltevan.calculator.math.BigMath;
import soltevan.grapher.FxApp;
import soltevan.grapher.gui.AxisSetup;
import soltevan.grapher.gui.RedrawAxis;

class Graph2DTest {

    @BeforeEach
    void clean2DSheet() throws Exception {
        FxApp.start();
        FxApp.fx(() -> FxApp.mainPanel().newFile(true));
        FxApp.waitForDraw();
        FxApp.fx(() -> FxApp.mainPanel().graphTabPane.getSelectionModel().select(0));
        FxApp.waitForDraw();
    }

    /** Other tests start on the 3D sheet, as the program does. */
    @AfterEach
    void back3D() throws Exception {
        FxApp.fx(() -> FxApp.mainPanel().graphTabPane.getSelectionModel().select(1));
        FxApp.waitForDraw();
    }

    @Test
    void explicitGraphIsDrawnAsSeriesAndZoomChangesTheRange() throws Exception {
        final Graph graph = FxApp.enter("y = x^2");
        assertTrue(graph.drawAttributes.is2D());
        final int items = FxApp.fx(() -> FxApp.mainPanel().getGraph2D().getData().get(0).getData().size());
        // lastXY holds interleaved x,y pairs, so half its length is the number of points in the
        // chart's first series.
        assertEquals(graph.lastXY.length / 2, items);
        // 1001 rows are 1000 steps across x; a peak of 100 in column 6 matches x^2 at x = 10.
        assertEquals(1001, graph.drawAttributes.coords.size());
        assertEquals(100, graph.drawAttributes.coords.stream().mapToDouble(r -> r[6].doubleValue()).max().orElse(0), 1e-9);

        FxApp.fx(() -> {
            GraphManager.getInstance().zoom(BigMath.TWO, true);
            // Zooming by two and redrawing the axes moves the x upper bound from 10 to 5, and the
            // last row's column 5 follows it to 5.
            AxisSetup.getInstance().updateFx(RedrawAxis.All);
        });
        FxApp.waitForDraw();
        final AxisAttributes axis = Axis2D.instance.getAxisAttributes();
        assertEquals(0, new BigDecimal(5).compareTo(axis.to[0]));
        assertEquals(5, graph.drawAttributes.coords.get(1000)[5].doubleValue(), 1e-9);
        // zoomAll fits y to the curve: x^2 over x in [-5, 5] spans 0 to 25.
        FxApp.fx(() -> GraphManager.getInstance().zoomAll());
        assertEquals(0, new BigDecimal(25).compareTo(axis.to[1]), axis.to[1].toString());
        assertEquals(0, BigDecimal.ZERO.compareTo(axis.from[1]), axis.from[1].toString());
    }

    @Test
    void lineTypes() throws Exception {
        assertEquals(DrawAttributes.GraphType.Variable, FxApp.enter("a = 25").drawAttributes.type);
        // The slider for a = 25 gets a maximum of 100.
        assertEquals("100", GraphManager.getInstance().getCurrentDrawAttributes().sliderMaxValue);
        assertEquals(DrawAttributes.GraphType.None, FxApp.enter("f(x) = x^2").drawAttributes.type);
        // Function definitions, plain expressions and solved equations such as b^2 = 9 are not
        // graphed.
        assertEquals(DrawAttributes.GraphType.None, FxApp.enter("2+3").drawAttributes.type);
        assertEquals(DrawAttributes.GraphType.None, FxApp.enter("b^2 = 9").drawAttributes.type);
        assertEquals(DrawAttributes.GraphType.Graph2D, FxApp.enter("y = a f(x)").drawAttributes.type);
        final Graph blank = FxApp.enter("");
        assertEquals(DrawAttributes.GraphType.Graph2D, blank.drawAttributes.type);
        // A blank line keeps the Graph2D type, yet updateType(false) returns false and it is not
        // drawable.
        assertTrue(blank.updateType(false) == false && !blank.isDrawable());
        // A syntax error makes the line's type None.
        assertEquals(DrawAttributes.GraphType.None, FxApp.enter("2+*3").drawAttributes.type);
    }

    @Test
    void polesAreNotJoined() throws Exception {
        final double[] xy = FxApp.enter("y = tan(x)").lastXY;
        // Every four values form one segment, x0 y0 x1 y1; a segment reaching both 10 and -10
        // would be a line drawn across a pole.
        for (int i = 0; i < xy.length; i += 4) {
            assertTrue(Math.max(xy[i + 1], xy[i + 3]) < 10 || Math.min(xy[i + 1], xy[i + 3]) > -10, "joined at x = " + xy[i]);
        }
    }

    @Test
    void inequalitiesAreOnePolylineTowardsTheirSide() throws Exception {
        final Graph below = FxApp.enter("y < x^2");
        assertEquals(DrawAttributes.EqualType.LessThan, below.drawAttributes.equalType);
        assertEquals(1, below.drawAttributes.equalVariableIndex);
        assertEquals(1001, below.lastXY.length / 2);
        // y^2 < x is read on variable index 0, x, and its type becomes GreaterThan, that is x >
        // y^2.
        final Graph right = FxApp.enter("y^2 < x");
        assertEquals(DrawAttributes.EqualType.GreaterThan, right.drawAttributes.equalType);
        assertEquals(0, right.drawAttributes.equalVariableIndex);
    }

    @Test
    void implicitEquationIsTracedOnItsCurve() throws Exception {
        final double[] xy = FxApp.enter("x^2 + y^2 = 16").lastXY;
        assertTrue(xy.length > 200);
        for (int i = 0; i < xy.length; i += 2) {
            // Every traced point must lie within 0.02 of radius 4, the square root of 16.
            assertEquals(4, Math.hypot(xy[i], xy[i + 1]), 0.02);
        }
    }
}
