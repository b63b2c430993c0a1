/*
 * Builds and drives the 3D sheet: a world group holding the box axes, the graph nodes and a trace
 * sphere, turned by roll, tilt, spin and a fixed zUp rotation in front of a fixed perspective
 * camera. Every scene change goes through fx, which moves the work onto the JavaFX thread and,
 * once the SubScene exists, first attaches the world, camera and lights to it. Graph code converts
 * values with toScene, builds triangle meshes with points or lines, wraps them with meshView and
 * registers them per owner with setGraphNode. Flat nodes join the lights' scopes, so only the
 * white ambient light reaches them.
 */
package soltevan.grapher.math;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.geometry.Point3D;
import javafx.scene.AmbientLight;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.PerspectiveCamera;
import javafx.scene.PointLight;
import javafx.scene.SubScene;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.paint.Material;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.CullFace;
import javafx.scene.shape.DrawMode;
import javafx.scene.shape.MeshView;
import javafx.scene.shape.Sphere;
import javafx.scene.shape.TriangleMesh;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.transform.Rotate;
import javafx.util.Duration;

import soltevan.grapher.gui.MainPanel;

/**
 * The 3D sheet: a world group turned in front of a fixed camera. Scene axes are graph axes; the
 * world is turned so that z points up on screen.
 */
public class Axis3D extends Axis {
    /**
     * Each mode's ordinal picks its row in VIEWS, so the two must keep the same order.
     */
    public enum ViewMode { DEFAULT, FRONT, BACK, LEFT, RIGHT, TOP, BOTTOM }

    // Spin about the vertical axis and tilt towards the viewer, per ViewMode.
    private static final double[][] VIEWS = {{130, 25}, {0, 0}, {180, 0}, {-90, 0}, {90, 0}, {0, 90}, {0, -90}};
    /**
     * The camera sits DISTANCE in front of the origin; S is half the box side, so box edges run
     * from -S to S on each axis.
     */
    private static final double DISTANCE = 1300, S = AxisAttributes.SIZE_3D / 2;
    /**
     * Must stay below VIEWS: the constructor reads it through setViewMode, and a static array
     * declared later would still be null.
     */
    public static final Axis3D instance = new Axis3D();

    private ViewMode viewMode = ViewMode.DEFAULT;
    private final Rotate spin = new Rotate(0, Rotate.Y_AXIS), tilt = new Rotate(0, Rotate.X_AXIS),
            roll = new Rotate(0, Rotate.Z_AXIS), zUp = new Rotate(90, Rotate.X_AXIS);
    private final Group world = new Group(), axes = new Group(), graphs = new Group();
    // Lines and points are lit flat by a white ambient light; surfaces by the dimmer lights.
    private final AmbientLight flatLight = new AmbientLight(Color.WHITE), ambient = new AmbientLight(Color.gray(0.5));
    private final PointLight light = new PointLight(Color.gray(0.6));
    private final Sphere traceSphere = new Sphere(6);
    /**
     * Up to three nodes per owner, indexed by slot; a slot above 2 throws inside the fx runnable.
     */
    private final Map<Object, Node[]> graphNodes = new HashMap<>();
    /**
     * One degree of spin every 30 ms, about 33 degrees a second, so a full turn takes about 10.8
     * s.
     */
    private final Timeline rotation = new Timeline(new KeyFrame(Duration.millis(30), e -> spin.setAngle(spin.getAngle() + 1)));
    private boolean built;

    /** Points (x,y,z each), u,v for each point and triangles (three point indexes each). */
    public record Mesh(float[] points, float[] uv, int[] triangles) {
    }

    private Axis3D() {
        axisAttributes = new AxisAttributes(true);
        rotation.setCycleCount(Animation.INDEFINITE);
        // The first transform is outermost, so points get zUp first (graph z to screen up), then
        // spin about that vertical, tilt towards the viewer, and roll about the line of sight.
        world.getTransforms().addAll(roll, tilt, spin, zUp);
        traceSphere.setVisible(false);
        world.getChildren().addAll(axes, graphs, traceSphere);
        // The axes group is in every scope, so the gray box and its labels, rebuilt by drawAxes,
        // are lit flat without being added again.
        scopes().forEach(scope -> scope.add(axes));
        // May run off the JavaFX thread, in which case fx queues the angles until that thread is
        // free.
        setViewMode(ViewMode.DEFAULT);
    }

    /** Puts the world into the SubScene, which does not exist yet at the first use (while the window loads). */
    private void build() {
        SubScene subScene = MainPanel.getInstance().getGraph3D();
        // Requires the SubScene's parent to be a Pane.
        Pane pane = (Pane) subScene.getParent();
        // Unmanaged, so the scene follows the tab's size and never holds the tab open.
        subScene.setManaged(false);
        subScene.widthProperty().bind(pane.widthProperty());
        subScene.heightProperty().bind(pane.heightProperty());
        PerspectiveCamera camera = new PerspectiveCamera(true);
        // Far clip ten times the camera distance keeps the whole box visible at any turn.
        camera.setFarClip(10 * DISTANCE);
        camera.setTranslateZ(-DISTANCE);
        // The field of view spans the shorter side, so a narrow window still shows the whole box.
        camera.verticalFieldOfViewProperty().bind(subScene.widthProperty().greaterThan(subScene.heightProperty()));
        subScene.setCamera(camera);
        // The point light sits up, left and in front of the world, outside the turned group, so it
        // stays fixed while the graph turns.
        light.getTransforms().add(new javafx.scene.transform.Translate(-DISTANCE, -DISTANCE, -DISTANCE));
        ((Group) subScene.getRoot()).getChildren().addAll(world, flatLight, ambient, light);
        built = true;
    }

    private void fx(Runnable runnable) {
        if (Platform.isFxApplicationThread()) {
            // Until the panel and SubScene exist, runnables still change the nodes; build attaches
            // them later with their state intact.
            if (!built && MainPanel.getInstance() != null && MainPanel.getInstance().getGraph3D() != null) {
                build();
            }
            runnable.run();
        } else {
            // Re-enters fx on the JavaFX thread, so the build check always runs there; runLater
            // keeps calls in order.
            Platform.runLater(() -> fx(runnable));
        }
    }

    @Override
    public void setAxisAttributes(AxisAttributes axisAttributes) {
        super.setAxisAttributes(axisAttributes);
        // Box lines and labels depend on the ranges, titles and centerAxis, so they are rebuilt at
        // once.
        drawAxes();
    }

    public ViewMode getViewMode() {
        return viewMode;
    }

    public void setViewMode(ViewMode viewMode) {
        this.viewMode = viewMode;
        double[] view = VIEWS[viewMode.ordinal()];
        // The field changes at once on the caller's thread; the angles change later on the JavaFX
        // thread.
        fx(() -> {
            spin.setAngle(view[0]);
            tilt.setAngle(view[1]);
            // Clears the quarter turns that rotateView has added.
            roll.setAngle(0);
        });
    }

    public void rotateView() {
        // The angle keeps growing past 360; only its value modulo 360 shows.
        fx(() -> roll.setAngle(roll.getAngle() + 90));
    }

    public void setRotating(boolean rotating) {
        fx(rotating ? rotation::play : rotation::stop);
    }

    public void resetView() {
        // Stops the timeline first, otherwise spin would drift away from the default view right
        // after it is set.
        setRotating(false);
        setViewMode(ViewMode.DEFAULT);
        MainPanel.getInstance().clearViewButtonSelection();
    }

    public void setTraceSphereVisible(boolean visible) {
        fx(() -> traceSphere.setVisible(visible));
    }

    /** At a point in scene coordinates; selected marks a point of the graph itself. */
    public void drawTraceSphere(boolean selected, Point3D point) {
        fx(() -> {
            // A selected point is red with radius 8; otherwise dark orange with radius 6.
            traceSphere.setMaterial(new PhongMaterial(selected ? Color.RED : Color.DARKORANGE));
            traceSphere.setRadius(selected ? 8 : 6);
            place(traceSphere, point.getX(), point.getY(), point.getZ());
            traceSphere.setVisible(true);
        });
    }

    /** The flat light's scope, and the other lights' exclusion scopes: the same nodes. */
    private List<ObservableList<Node>> scopes() {
        // Listing a node in all three keeps it lit only by flatLight: a non-empty scope limits
        // that light to listed nodes, and the exclusion scopes keep the other two lights off them.
        return List.of(flatLight.getScope(), light.getExclusionScope(), ambient.getExclusionScope());
    }

    public void clearAmbientScope() {
        // Drops every scope entry whose node has no parent, such as graph nodes taken out of the
        // scene without removeNode.
        fx(() -> scopes().forEach(scope -> scope.removeIf(node -> node.getParent() == null)));
    }

    private void removeNode(Node node) {
        graphs.getChildren().remove(node);
        scopes().forEach(scope -> scope.remove(node));
    }

    public void setGraphNode(Object owner, int slot, Node node, boolean flat) {
        fx(() -> {
            Node[] nodes = graphNodes.computeIfAbsent(owner, k -> new Node[3]);
            // The previous occupant, null for a slot never filled, leaves the scene and scopes
            // before the new node takes its place.
            removeNode(nodes[slot]);
            nodes[slot] = node;
            if (node != null) {
                graphs.getChildren().add(node);
                if (flat) {
                    scopes().forEach(scope -> scope.add(node));
                }
            }
        });
    }

    public void removeGraphNodes(Object owner) {
        fx(() -> {
            // An unknown owner yields null and nothing is removed.
            Node[] nodes = graphNodes.remove(owner);
            if (nodes != null) {
                for (Node node : nodes) {
                    removeNode(node);
                }
            }
        });
    }

    /** Graph coordinates to scene coordinates; one not finite to 0, as it would spoil the bounds. */
    public float[] toScene(float[] values) {
        float[] scene = new float[values.length];
        for (int i = 0; i < values.length; i++) {
            // Values run x,y,z repeating, so i % 3 picks the axis: index 4 is a y value. Reads
            // axisAttributes at the time of the call.
            scene[i] = Float.isFinite(values[i]) ? axisAttributes.toAxisCoordinate(i % 3, values[i]).floatValue() : 0;
        }
        return scene;
    }

    /** A mesh node; two-sided meshes are lit on both faces, one-sided ones are not culled. */
    public static MeshView meshView(Mesh mesh, Material material, boolean twoSided, DrawMode mode) {
        TriangleMesh triangleMesh = new TriangleMesh();
        triangleMesh.getPoints().setAll(mesh.points);
        triangleMesh.getTexCoords().setAll(mesh.uv);
        int[] t = mesh.triangles;
        // Trailing indexes beyond a multiple of three are ignored.
        int n = t.length / 3, sides = twoSided ? 2 : 1;
        int[] faces = new int[n * 6 * sides];
        int[] groups = new int[n * sides];
        for (int i = 0; i < n; i++) {
            for (int side = 0; side < sides; side++) {
                int f = (side * n + i) * 6;
                // Faces list point and texture index pairs, using the same index for both, so uv
                // needs one u,v per point.
                faces[f] = faces[f + 1] = t[3 * i];
                faces[f + 2] = faces[f + 3] = t[3 * i + 1 + side];
                // The second side swaps the last two corners to reverse the winding: triangle
                // (0,1,2) becomes 0,0,2,2,1,1.
                faces[f + 4] = faces[f + 5] = t[3 * i + 2 - side];
                // Front faces use smoothing group 1 and back faces group 2, so the two copies
                // never average their normals together.
                groups[side * n + i] = side + 1;
            }
        }
        triangleMesh.getFaces().setAll(faces);
        triangleMesh.getFaceSmoothingGroups().setAll(groups);
        MeshView view = new MeshView(triangleMesh);
        view.setMaterial(material);
        view.setDrawMode(mode);
        // With two wound copies, culling back faces shows each copy from its own side only.
        view.setCullFace(twoSided ? CullFace.BACK : CullFace.NONE);
        return view;
    }

    /** Small prisms, as long as they are wide, at scene points (x,y,z each), each with its point's u,v. */
    public static Mesh points(float[] p, float[] uv, double r) {
        float[] segments = new float[2 * p.length], su = new float[2 * uv.length];
        for (int i = 0; i < segments.length; i++) {
            // Each point becomes a segment along z from z-r to z+r: point (1,2,3) with r 0.5 gives
            // (1,2,2.5) to (1,2,3.5).
            segments[i] = p[i / 6 * 3 + i % 3] + (i % 3 == 2 ? (i % 6 < 3 ? -1 : 1) * (float) r : 0);
        }
        for (int i = 0; i < su.length; i++) {
            // Repeats each point's u,v for both ends of its segment: uv[0], uv[1], uv[0], uv[1].
            su[i] = uv[i / 4 * 2 + i % 2];
        }
        return lines(segments, su, r);
    }

    /** Thin three-sided prisms along scene segments (two x,y,z points each), each end with its point's u,v. */
    public static Mesh lines(float[] p, float[] uv, double r) {
        int n = p.length / 6;
        // Per segment: six vertices (three around each end), their u,v, and six side triangles,
        // with no end caps.
        float[] points = new float[n * 18], pu = new float[n * 12];
        int[] triangles = new int[n * 18];
        for (int i = 0; i < n; i++) {
            Point3D a = new Point3D(p[6 * i], p[6 * i + 1], p[6 * i + 2]);
            Point3D d = new Point3D(p[6 * i + 3], p[6 * i + 4], p[6 * i + 5]).subtract(a);
            // A helper axis that is not near parallel to d: X, unless d lies mostly along x, then
            // Y; this keeps the cross product from vanishing.
            Point3D w = Math.abs(d.getX()) < 0.9 * d.magnitude() ? Rotate.X_AXIS : Rotate.Y_AXIS;
            // e1 and e2 are perpendicular to d and to each other, both of length r.
            Point3D e1 = d.crossProduct(w).normalize().multiply(r), e2 = d.crossProduct(e1).normalize().multiply(r);
            for (int k = 0; k < 6; k++) {
                double angle = 2 * Math.PI / 3 * (k % 3);
                // Corners at 0, 120 and 240 degrees around the start for k below 3, and around the
                // far end otherwise.
                Point3D q = a.add(k < 3 ? Point3D.ZERO : d).add(e1.multiply(Math.cos(angle))).add(e2.multiply(Math.sin(angle)));
                System.arraycopy(new float[]{(float) q.getX(), (float) q.getY(), (float) q.getZ()}, 0, points, 18 * i + 3 * k, 3);
                // Corners 0 to 2 take the start's u,v, and corners 3 to 5 the end's.
                System.arraycopy(uv, 4 * i + 2 * (k / 3), pu, 12 * i + 2 * k, 2);
            }
            for (int k = 0; k < 3; k++) {
                int b = 6 * i + k, b1 = 6 * i + (k + 1) % 3;
                // Side k joins start corners b and b1 with the matching end corners: for i 0 and k
                // 2, this gives triangles (2,0,3) and (2,3,5).
                System.arraycopy(new int[]{b, b1, b1 + 3, b, b1 + 3, b + 3}, 0, triangles, 18 * i + 6 * k, 6);
            }
        }
        return new Mesh(points, pu, triangles);
    }

    public void drawAxes() {
        AxisAttributes a = axisAttributes;
        fx(() -> {
            // Twelve box edges of two ends and three coordinates each (72), then three axis lines
            // (18).
            float[] s = new float[72 + 18];
            int i = 0;
            // The twelve edges of the box: from each corner with a low coordinate along that axis.
            for (int axis = 0; axis < 3; axis++) {
                for (int corner = 0; corner < 4; corner++) {
                    for (int end = -1; end <= 1; end += 2) {
                        for (int c = 0; c < 3; c++) {
                            int bit = (c - axis + 2) % 3;
                            // Off-axis coordinates come from the corner's bits: for the x axis,
                            // corner 2 puts y at -S and z at S, giving the edge (-S,-S,S) to
                            // (S,-S,S).
                            s[i++] = (float) (c == axis ? end * S : (corner >> bit) % 2 == 0 ? -S : S);
                        }
                    }
                }
            }
            double[] origin = new double[3];
            for (int c = 0; c < 3; c++) {
                double from = a.from[c].doubleValue(), to = a.to[c].doubleValue();
                // With centerAxis, x from -5 to 5 puts the axis lines through x 0; x from 1 to 10
                // puts them at 1.
                origin[c] = a.centerAxis && from <= 0 && to >= 0 ? 0 : from;
            }
            String[] titles = {a.getTitleX(), a.getTitleY(), a.getTitleZ()};
            // Removes the old labels along with the old mesh.
            axes.getChildren().clear();
            for (int axis = 0; axis < 3; axis++) {
                for (int end = 0; end < 2; end++) {
                    double[] p = origin.clone();
                    // Each axis line runs through the origin point, from its axis's lower bound to
                    // its upper bound.
                    p[axis] = (end == 0 ? a.from : a.to)[axis].doubleValue();
                    float[] q = new float[3];
                    for (int c = 0; c < 3; c++) {
                        q[c] = s[i++] = a.toAxisCoordinate(c, p[c]).floatValue();
                    }
                    if (end == 1) {
                        // The title sits 25 scene units beyond the upper end of its axis.
                        q[axis] += 25;
                        axes.getChildren().add(label(titles[axis], q));
                    }
                }
            }
            // Inserted first, before the labels; all u,v are zero, and the single gray material
            // needs no texture.
            axes.getChildren().add(0, meshView(lines(s, new float[s.length / 3 * 2], 1.2), new PhongMaterial(Color.GRAY), false, DrawMode.FILL));
        });
    }

    /** Text at a scene point that always faces the camera. */
    private Text label(String text, float[] p) {
        Text label = new Text(text);
        label.setFont(Font.font(28));
        label.setFill(Color.GRAY);
        place(label, p[0], p[1], p[2]);
        // The -90 about X cancels zUp; the negated turns, bound to the live angles, cancel spin,
        // tilt and roll in reverse order. The world's rotations and the label's own then multiply
        // to none, so the text stays upright and flat to the camera even while spinning.
        label.getTransforms().add(new Rotate(-90, Rotate.X_AXIS));
        for (Rotate turn : List.of(spin, tilt, roll)) {
            Rotate undo = new Rotate(0, turn.getAxis());
            undo.angleProperty().bind(turn.angleProperty().negate());
            label.getTransforms().add(undo);
        }
        return label;
    }

    private static void place(Node node, double x, double y, double z) {
        node.setTranslateX(x);
        node.setTranslateY(y);
        node.setTranslateZ(z);
    }
}
