/*
 * Checks implicit equations, intersection points and inequality regions. Each test picks a sheet
 * tab, types into an equation line through the main panel, waits for the draw, and inspects the
 * Graph or the 3D scene. Intersection points appear on the line whose intersection flag was set
 * when it was drawn, once a second line has been drawn after it. An inequality region is found in
 * the scene as the mesh whose material is half transparent.
 */
package soltevan.grapher.math;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Stream;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.MeshView;
import javafx.scene.shape.TriangleMesh;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import soltevan.calculator.gui.EquationPanel;
import soltevan.calculator.gui.event.DialogEvent;
import soltevan.grapher.FxApp;

class ImplicitTest {

    @BeforeEach
    void cleanSheet() throws Exception {
        FxApp.start();
        FxApp.fx(() -> FxApp.mainPanel().newFile(true));
        FxApp.waitForDraw();
    }

    /** Types into line i (-1: the last, blank one) and presses Enter. */
    private static Graph type(final int i, final String text, final boolean intersection) throws Exception {
        final List<EquationPanel> panels = GraphManager.getInstance().getEqPanels();
        // -1 picks the last panel, the blank line, so successive calls fill new lines; 0 retypes
        // the first line.
        final EquationPanel eqPanel = panels.get(i < 0 ? panels.size() - 1 : i);
        // The flag is set before Enter so the draw sees it.
        GraphManager.getInstance().get(eqPanel).drawAttributes.intersection = intersection;
        FxApp.fx(() -> {
            eqPanel.setEqText(1, text);
            FxApp.mainPanel().eqContainerChanged(eqPanel, DialogEvent.ENTER_PRESSED);
        });
        FxApp.waitForDraw();
        return GraphManager.getInstance().get(eqPanel);
    }

    private static void sheet(final int tab) throws Exception {
        FxApp.fx(() -> FxApp.mainPanel().graphTabPane.getSelectionModel().select(tab));
        FxApp.waitForDraw();
    }

    @Test
    void sphereLiesOnItsRadius() throws Exception {
        sheet(1);
        final float[] v = type(-1, "x^2 + y^2 + z^2 = 9", false).lastVertices;
        // More than 3000 floats means more than 1000 vertices.
        assertTrue(v.length > 3000);
        for (int i = 0; i < v.length; i += 3) {
            // A vertex found on the implicit surface may be off the exact radius 3 by up to 0.05.
            assertEquals(3, Math.sqrt(v[i] * v[i] + v[i + 1] * v[i + 1] + v[i + 2] * v[i + 2]), 0.05);
        }
    }

    @Test
    void intersectionsIn2D() throws Exception {
        sheet(0);
        final Graph graph = type(-1, "y = x^2", true);
        type(-1, "y = x + 2", false);
        assertEquals(2, graph.intersectionPoints.size());
        // x² = x + 2 gives x² - x - 2 = 0, so x = -1 or 2 and y = 1 or 4; both points must match
        // to 1e-9.
        final double[][] expected = {{-1, 1}, {2, 4}};
        for (double[] p : expected) {
            assertTrue(graph.intersectionPoints.stream().anyMatch(row -> Math.abs(row[0].doubleValue() - p[0]) < 1e-9
                    && Math.abs(row[1].doubleValue() - p[1]) < 1e-9), p[0] + ", " + p[1]);
        }
    }

    @Test
    void intersectionLineIn3D() throws Exception {
        sheet(1);
        final Graph graph = type(-1, "z = x", true);
        type(-1, "z = -x", false);
        // z = x and z = -x meet only where x = 0 and z = 0, a line along y, so every point must
        // have zero x and z.
        assertTrue(graph.intersectionPoints.size() > 10);
        for (Number[] row : graph.intersectionPoints) {
            assertEquals(0, row[0].doubleValue(), 1e-9);
            assertEquals(0, row[2].doubleValue(), 1e-9);
        }
    }

    /** The half-transparent region's walls reach from z = 1 to the axis end the relation points to. */
    @Test
    void inequalityShadesItsSide() throws Exception {
        sheet(1);
        // The scene coordinate of value 1 on the third axis (index 2), where the shaded walls must
        // start or end.
        final double one = Axis3D.instance.getAxisAttributes().toAxisCoordinate(2, 1).doubleValue();
        type(0, "z < 1", false);
        // The axes end at scene z -200 and 200, so z < 1 shades from the lower end up to z = 1.
        assertEquals(-200, regionZ()[0], 1e-3);
        assertEquals(one, regionZ()[1], 1e-3);
        type(0, "z > 1", false);
        assertEquals(one, regionZ()[0], 1e-3);
        assertEquals(200, regionZ()[1], 1e-3);
    }

    /** The lowest and highest scene z of the half-transparent mesh. */
    private static double[] regionZ() throws Exception {
        return FxApp.fx(() -> {
            // Only the region's material has opacity exactly 0.5; orElseThrow fails the test if no
            // such mesh was drawn.
            final MeshView region = nodes(FxApp.mainPanel().getGraph3D().getRoot()).filter(n -> n instanceof MeshView m
                    && m.getMaterial() instanceof PhongMaterial p && p.getDiffuseColor().getOpacity() == 0.5)
                    .map(MeshView.class::cast).findFirst().orElseThrow();
            final float[] p = ((TriangleMesh) region.getMesh()).getPoints().toArray(null);
            // max starts at -Double.MAX_VALUE so the first point's z replaces both bounds.
            double min = Double.MAX_VALUE, max = -min;
            // The points array is flat x, y, z, so each z sits at index 2, 5, 8 and so on.
            for (int i = 2; i < p.length; i += 3) {
                min = Math.min(min, p[i]);
                max = Math.max(max, p[i]);
            }
            return new double[]{min, max};
        });
    }

    private static Stream<Node> nodes(final Node node) {
        // Walks the scene graph depth first, each node before its children.
        return Stream.concat(Stream.of(node), node instanceof Parent p ? p.getChildrenUnmodifiable().stream().flatMap(ImplicitTest::nodes) : Stream.empty());
    }
}
