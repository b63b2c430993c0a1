/*
 * Checks the 3D sheet end to end. Each test types equations into the blank last line through the
 * main panel, waits for the draw, then inspects the resulting Graph's flat vertex and triangle
 * arrays, its OBJ export, or where Axis3D's view modes move points of the world group. Every test
 * starts from a new file with the second graph tab selected. All UI work goes through FxApp.fx and
 * is followed by FxApp.waitForDraw.
 */
package soltevan.grapher.math;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.Consumer;

import javafx.geometry.Point3D;
import javafx.scene.Group;
import javafx.scene.Node;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import soltevan.calculator.gui.EquationPanel;
import soltevan.calculator.gui.event.DialogEvent;
import soltevan.grapher.FxApp;

class Graph3DTest {

    @BeforeEach
    void cleanSheet() throws Exception {
        FxApp.start();
        FxApp.fx(() -> FxApp.mainPanel().newFile(true));
        FxApp.waitForDraw();
        // Tab index 1 is the sheet on which these equations are drawn as surfaces; typing before
        // this would target the other sheet.
        FxApp.fx(() -> FxApp.mainPanel().graphTabPane.getSelectionModel().select(1));
        FxApp.waitForDraw();
    }

    private static Graph type(final Consumer<DrawAttributes> setup, final String... texts) throws Exception {
        final List<EquationPanel> panels = GraphManager.getInstance().getEqPanels();
        final EquationPanel eqPanel = panels.get(panels.size() - 1);
        // The setup runs on the line's attributes before any text is entered, so the parametric
        // flag or coordinate system is already in place when Enter triggers the draw.
        setup.accept(GraphManager.getInstance().get(eqPanel).drawAttributes);
        FxApp.fx(() -> {
            // Focus is announced first so the main panel treats this line as the current one
            // before its texts change.
            FxApp.mainPanel().eqContainerChanged(eqPanel, DialogEvent.GAINED_FOCUS);
            for (int i = 0; i < texts.length; i++) {
                eqPanel.setEqText(i + 1, texts[i]);
            }
            FxApp.mainPanel().eqContainerChanged(eqPanel, DialogEvent.ENTER_PRESSED);
        });
        FxApp.waitForDraw();
        return GraphManager.getInstance().get(eqPanel);
    }

    /** The largest distance of a vertex from what the surface's equation asks. */
    private static double error(final Graph graph, final java.util.function.ToDoubleFunction<float[]> f) {
        double max = 0;
        // lastVertices is flat x, y, z triples; for z = sin(x)*cos(y), a vertex (1, 0, 0.9) would
        // add |0.9 - 0.8415| = 0.0585.
        for (int i = 0; i < graph.lastVertices.length; i += 3) {
            max = Math.max(max, Math.abs(f.applyAsDouble(new float[]{graph.lastVertices[i], graph.lastVertices[i + 1], graph.lastVertices[i + 2]})));
        }
        return max;
    }

    @Test
    void surfacesOnTheGrid() throws Exception {
        final Graph explicit = type(a -> { }, "z = sin(x)*cos(y)");
        // A 51 by 51 grid gives 2601 vertices of three floats, 7803 in all; its 50 by 50 cells are
        // two triangles of three indices each, 15000 ints.
        assertEquals(51 * 51 * 3, explicit.lastVertices.length);
        assertEquals(50 * 50 * 6, explicit.lastTriangles.length);
        assertEquals(51 * 51, explicit.drawAttributes.coords.size());
        assertTrue(error(explicit, p -> p[2] - Math.sin(p[0]) * Math.cos(p[1])) < 1e-6);

        final Graph solvedForY = type(a -> { }, "y = x^2");
        // Solving for y is checked more loosely, to 1e-4.
        assertTrue(error(solvedForY, p -> p[1] - p[0] * p[0]) < 1e-4);
        // Only the part inside the axes (y up to 5) is shown.
        assertTrue(solvedForY.lastTriangles.length < 50 * 50 * 6 / 2);

        final Graph torus = type(a -> a.parametric = true, "(3+cos(s))cos(t)", "(3+cos(s))sin(t)", "sin(s)");
        // Every torus vertex must satisfy (sqrt(x²+y²) - 3)² + z² = 1, a tube of radius 1 around a
        // circle of radius 3.
        assertTrue(error(torus, p -> Math.pow(Math.hypot(p[0], p[1]) - 3, 2) + p[2] * p[2] - 1) < 1e-5);

        final Graph cylinder = type(a -> a.coordinates = DrawAttributes.Coordinates.Cylindrical, "r = 2 + sin(z)");
        // In cylindrical coordinates the distance from the z axis must equal 2 + sin(z).
        assertTrue(error(cylinder, p -> Math.hypot(p[0], p[1]) - 2 - Math.sin(p[2])) < 1e-5);

        final Graph sphere = type(a -> a.coordinates = DrawAttributes.Coordinates.Spherical, "r = 3");
        assertTrue(error(sphere, p -> Math.sqrt(p[0] * p[0] + p[1] * p[1] + p[2] * p[2]) - 3) < 1e-5);
    }

    @Test
    void objFileHoldsTheMesh() throws Exception {
        final Graph graph = type(a -> { }, "z = x*y/5");
        final File file = File.createTempFile("mesh", ".obj");
        file.deleteOnExit();
        graph.writeObj(file);
        final List<String> lines = Files.readAllLines(file.toPath());
        // OBJ vertex lines start with "v " and face lines with "f "; face indices are 1-based into
        // the vertex list, so each must lie in 1..2601.
        final long v = lines.stream().filter(l -> l.startsWith("v ")).count();
        assertEquals(51 * 51, v);
        // 2500 cells of two triangles each give 5000 faces.
        assertEquals(50 * 50 * 2, lines.stream().filter(l -> l.startsWith("f ")).count());
        assertTrue(lines.stream().filter(l -> l.startsWith("f ")).flatMap(l -> List.of(l.substring(2).split(" ")).stream())
                .mapToInt(Integer::parseInt).allMatch(i -> i >= 1 && i <= v));
    }

    @Test
    void viewModes() throws Exception {
        final Axis3D axis = Axis3D.instance;
        // The first child of the 3D root group holds the world whose transform the view modes
        // change.
        final Node world = ((Group) FxApp.mainPanel().getGraph3D().getRoot()).getChildren().get(0);
        // Where the top of the z axis appears: x right, y down, z away from the viewer.
        final java.util.concurrent.Callable<Point3D> zTop = () -> world.localToParent(new Point3D(0, 0, 200));
        FxApp.fx(() -> axis.setViewMode(Axis3D.ViewMode.FRONT));
        // In front view the z axis points up the screen, so its end at 200 lands at y = -200.
        assertEquals(new Point3D(0, -200, 0).distance(FxApp.fx(zTop)), 0, 1e-6);
        FxApp.fx(() -> axis.setViewMode(Axis3D.ViewMode.TOP));
        // From the top the z axis points at the viewer, so its end lands at z = -200.
        assertEquals(new Point3D(0, 0, -200).distance(FxApp.fx(zTop)), 0, 1e-6);
        final Point3D xEnd = FxApp.fx(() -> world.localToParent(new Point3D(200, 0, 0)));
        FxApp.fx(axis::rotateView);
        // A move of 200·√2 is the chord of a quarter turn at radius 200, so the quotient must be
        // 200.
        assertEquals(200, xEnd.distance(FxApp.fx(() -> world.localToParent(new Point3D(200, 0, 0)))) / Math.sqrt(2), 1e-6);

        FxApp.fx(axis::resetView);
        final Point3D home = FxApp.fx(zTop);
        FxApp.fx(() -> axis.setRotating(true));
        // Rotation is left running for 300 ms so the world has turned measurably before the reset.
        Thread.sleep(300);
        final Point3D turning = FxApp.fx(() -> world.localToParent(new Point3D(200, 0, 0)));
        FxApp.fx(axis::resetView);
        assertEquals(Axis3D.ViewMode.DEFAULT, axis.getViewMode());
        // After the reset the x end is more than 1 away from where it stood while turning.
        assertTrue(turning.distance(FxApp.fx(() -> world.localToParent(new Point3D(200, 0, 0)))) > 1);
        // The reset also brings the z end back to where it was before rotation started.
        assertEquals(0, home.distance(FxApp.fx(zTop)), 1e-6);
    }
}
