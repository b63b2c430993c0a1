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
 * The 3D sheet in MainPanel.getGraph3D(): a world group turned in front of a fixed camera, with the
 * axis box, one node per graph and slot, and the trace sphere. Scene axes are graph axes; the world
 * is turned so that z points up on screen.
 */
public class Axis3D extends Axis {
    public enum ViewMode { DEFAULT, FRONT, BACK, LEFT, RIGHT, TOP, BOTTOM }

    // Spin about the vertical axis and tilt towards the viewer, per ViewMode.
    private static final double[][] VIEWS = {{130, 25}, {0, 0}, {180, 0}, {-90, 0}, {90, 0}, {0, 90}, {0, -90}};
    private static final double DISTANCE = 1300, S = AxisAttributes.SIZE_3D / 2;
    public static final Axis3D instance = new Axis3D();

    private ViewMode viewMode = ViewMode.DEFAULT;
    private final Rotate spin = new Rotate(0, Rotate.Y_AXIS), tilt = new Rotate(0, Rotate.X_AXIS),
            roll = new Rotate(0, Rotate.Z_AXIS), zUp = new Rotate(90, Rotate.X_AXIS);
    private final Group world = new Group(), axes = new Group(), graphs = new Group();
    // Lines and points are lit flat by a white ambient light; surfaces by the dimmer lights.
    private final AmbientLight flatLight = new AmbientLight(Color.WHITE), ambient = new AmbientLight(Color.gray(0.5));
    private final PointLight light = new PointLight(Color.gray(0.6));
    private final Sphere traceSphere = new Sphere(6);
    private final Map<Object, Node[]> graphNodes = new HashMap<>();
    private final Timeline rotation = new Timeline(new KeyFrame(Duration.millis(30), e -> spin.setAngle(spin.getAngle() + 1)));
    private boolean built;

    /** Points (x,y,z each), texture coordinates (u,v for each point) and triangles (three point indexes each). */
    public record Mesh(float[] points, float[] uv, int[] triangles) {
    }

    private Axis3D() {
        axisAttributes = new AxisAttributes(true);
        rotation.setCycleCount(Animation.INDEFINITE);
        world.getTransforms().addAll(roll, tilt, spin, zUp);
        traceSphere.setVisible(false);
        world.getChildren().addAll(axes, graphs, traceSphere);
        scopes().forEach(scope -> scope.add(axes));
        setViewMode(ViewMode.DEFAULT);
    }

    /** Puts the world into the SubScene, which does not exist yet at the first use (while the window loads). */
    private void build() {
        final SubScene subScene = MainPanel.getInstance().getGraph3D();
        final Pane pane = (Pane) subScene.getParent();
        // Unmanaged, so the scene follows the tab's size and never holds the tab open.
        subScene.setManaged(false);
        subScene.widthProperty().bind(pane.widthProperty());
        subScene.heightProperty().bind(pane.heightProperty());
        final PerspectiveCamera camera = new PerspectiveCamera(true);
        camera.setFarClip(10 * DISTANCE);
        camera.setTranslateZ(-DISTANCE);
        // The field of view spans the shorter side, so a narrow window still shows the whole box.
        camera.verticalFieldOfViewProperty().bind(subScene.widthProperty().greaterThan(subScene.heightProperty()));
        subScene.setCamera(camera);
        light.getTransforms().add(new javafx.scene.transform.Translate(-DISTANCE, -DISTANCE, -DISTANCE));
        ((Group) subScene.getRoot()).getChildren().addAll(world, flatLight, ambient, light);
        built = true;
    }

    private void fx(final Runnable runnable) {
        if (Platform.isFxApplicationThread()) {
            if (!built && MainPanel.getInstance() != null && MainPanel.getInstance().getGraph3D() != null) {
                build();
            }
            runnable.run();
        } else {
            Platform.runLater(() -> fx(runnable));
        }
    }

    @Override
    public void setAxisAttributes(final AxisAttributes axisAttributes) {
        super.setAxisAttributes(axisAttributes);
        drawAxes();
    }

    public ViewMode getViewMode() {
        return viewMode;
    }

    public void setViewMode(final ViewMode viewMode) {
        this.viewMode = viewMode;
        fx(() -> {
            spin.setAngle(VIEWS[viewMode.ordinal()][0]);
            tilt.setAngle(VIEWS[viewMode.ordinal()][1]);
            roll.setAngle(0);
        });
    }

    /** Turns the fixed view by 90° about the line of sight. */
    public void rotateView() {
        fx(() -> roll.setAngle(roll.getAngle() + 90));
    }

    public void setRotating(final boolean rotating) {
        fx(rotating ? rotation::play : rotation::stop);
    }

    public void resetView() {
        setRotating(false);
        setViewMode(ViewMode.DEFAULT);
        MainPanel.getInstance().clearViewButtonSelection();
    }

    public void setTraceSphereVisible(final boolean visible) {
        fx(() -> traceSphere.setVisible(visible));
    }

    /** Shows the trace sphere at a point in scene coordinates; selected marks a point of the graph itself. */
    public void drawTraceSphere(final boolean selected, final Point3D point) {
        fx(() -> {
            traceSphere.setMaterial(new PhongMaterial(selected ? Color.RED : Color.DARKORANGE));
            traceSphere.setRadius(selected ? 8 : 6);
            traceSphere.setTranslateX(point.getX());
            traceSphere.setTranslateY(point.getY());
            traceSphere.setTranslateZ(point.getZ());
            traceSphere.setVisible(true);
        });
    }

    /** The flat light's scope, and the other lights' exclusion scopes: the same nodes. */
    private List<ObservableList<Node>> scopes() {
        return List.of(flatLight.getScope(), light.getExclusionScope(), ambient.getExclusionScope());
    }

    /** Drops from the scopes the flat nodes no longer shown. */
    public void clearAmbientScope() {
        fx(() -> scopes().forEach(scope -> scope.removeIf(node -> node.getParent() == null)));
    }

    private void removeNode(final Node node) {
        graphs.getChildren().remove(node);
        scopes().forEach(scope -> scope.remove(node));
    }

    /** Puts the node (or none) in the owner's slot, replacing what was there; on any thread. */
    public void setGraphNode(final Object owner, final int slot, final Node node, final boolean flat) {
        fx(() -> {
            final Node[] nodes = graphNodes.computeIfAbsent(owner, k -> new Node[3]);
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

    /** Removes every node of the owner; on any thread. */
    public void removeGraphNodes(final Object owner) {
        fx(() -> {
            final Node[] nodes = graphNodes.remove(owner);
            if (nodes != null) {
                for (Node node : nodes) {
                    removeNode(node);
                }
            }
        });
    }

    /** Graph coordinates (x,y,z each) to scene coordinates; one not finite to 0, as it would spoil the bounds. */
    public float[] toScene(final float[] values) {
        final float[] scene = new float[values.length];
        for (int i = 0; i < values.length; i++) {
            scene[i] = Float.isFinite(values[i]) ? axisAttributes.toAxisCoordinate(i % 3, values[i]).floatValue() : 0;
        }
        return scene;
    }

    /** A mesh node; two-sided meshes are lit on both faces, one-sided ones are not culled. */
    public static MeshView meshView(final Mesh mesh, final Material material, final boolean twoSided, final DrawMode mode) {
        final TriangleMesh triangleMesh = new TriangleMesh();
        triangleMesh.getPoints().setAll(mesh.points);
        triangleMesh.getTexCoords().setAll(mesh.uv);
        final int[] t = mesh.triangles;
        final int n = t.length / 3, sides = twoSided ? 2 : 1;
        final int[] faces = new int[n * 6 * sides];
        final int[] groups = new int[n * sides];
        for (int i = 0; i < n; i++) {
            for (int side = 0; side < sides; side++) {
                final int f = (side * n + i) * 6;
                faces[f] = faces[f + 1] = t[3 * i];
                faces[f + 2] = faces[f + 3] = t[3 * i + 1 + side];
                faces[f + 4] = faces[f + 5] = t[3 * i + 2 - side];
                groups[side * n + i] = side + 1;
            }
        }
        triangleMesh.getFaces().setAll(faces);
        triangleMesh.getFaceSmoothingGroups().setAll(groups);
        final MeshView view = new MeshView(triangleMesh);
        view.setMaterial(material);
        view.setDrawMode(mode);
        view.setCullFace(twoSided ? CullFace.BACK : CullFace.NONE);
        return view;
    }

    /** Small prisms, as long as they are wide, at scene points (x,y,z each), each with its point's u,v. */
    public static Mesh points(final float[] p, final float[] uv, final double r) {
        final float[] segments = new float[2 * p.length], su = new float[2 * uv.length];
        for (int i = 0; i < segments.length; i++) {
            segments[i] = p[i / 6 * 3 + i % 3] + (i % 3 == 2 ? (i % 6 < 3 ? -1 : 1) * (float) r : 0);
        }
        for (int i = 0; i < su.length; i++) {
            su[i] = uv[i / 4 * 2 + i % 2];
        }
        return lines(segments, su, r);
    }

    /** Thin three-sided prisms along scene segments (two x,y,z points each), each end with its point's u,v. */
    public static Mesh lines(final float[] p, final float[] uv, final double r) {
        final int n = p.length / 6;
        final float[] points = new float[n * 18], pu = new float[n * 12];
        final int[] triangles = new int[n * 18];
        for (int i = 0; i < n; i++) {
            final Point3D a = new Point3D(p[6 * i], p[6 * i + 1], p[6 * i + 2]);
            final Point3D d = new Point3D(p[6 * i + 3], p[6 * i + 4], p[6 * i + 5]).subtract(a);
            final Point3D w = Math.abs(d.getX()) < 0.9 * d.magnitude() ? Rotate.X_AXIS : Rotate.Y_AXIS;
            final Point3D e1 = d.crossProduct(w).normalize().multiply(r), e2 = d.crossProduct(e1).normalize().multiply(r);
            for (int k = 0; k < 6; k++) {
                final double angle = 2 * Math.PI / 3 * (k % 3);
                final Point3D q = a.add(k < 3 ? Point3D.ZERO : d).add(e1.multiply(Math.cos(angle))).add(e2.multiply(Math.sin(angle)));
                points[18 * i + 3 * k] = (float) q.getX();
                points[18 * i + 3 * k + 1] = (float) q.getY();
                points[18 * i + 3 * k + 2] = (float) q.getZ();
                pu[12 * i + 2 * k] = uv[4 * i + 2 * (k / 3)];
                pu[12 * i + 2 * k + 1] = uv[4 * i + 2 * (k / 3) + 1];
            }
            for (int k = 0; k < 3; k++) {
                final int b = 6 * i, k1 = (k + 1) % 3, t = 18 * i + 6 * k;
                triangles[t] = b + k;
                triangles[t + 1] = b + k1;
                triangles[t + 2] = b + k1 + 3;
                triangles[t + 3] = b + k;
                triangles[t + 4] = b + k1 + 3;
                triangles[t + 5] = b + k + 3;
            }
        }
        return new Mesh(points, pu, triangles);
    }

    /** Redraws the axis box, the axes (through the origin when centerAxis) and their titles. */
    public void drawAxes() {
        final AxisAttributes a = axisAttributes;
        fx(() -> {
            final float[] s = new float[72 + 18];
            int i = 0;
            // The twelve edges of the box: from each corner with a low coordinate along that axis.
            for (int axis = 0; axis < 3; axis++) {
                for (int corner = 0; corner < 4; corner++) {
                    for (int end = -1; end <= 1; end += 2) {
                        for (int c = 0; c < 3; c++) {
                            final int bit = (c - axis + 2) % 3;
                            s[i++] = (float) (c == axis ? end * S : (corner >> bit) % 2 == 0 ? -S : S);
                        }
                    }
                }
            }
            final double[] origin = new double[3];
            for (int c = 0; c < 3; c++) {
                final double from = a.from[c].doubleValue(), to = a.to[c].doubleValue();
                origin[c] = a.centerAxis && from <= 0 && to >= 0 ? 0 : from;
            }
            final String[] titles = {a.getTitleX(), a.getTitleY(), a.getTitleZ()};
            axes.getChildren().clear();
            for (int axis = 0; axis < 3; axis++) {
                for (int end = 0; end < 2; end++) {
                    final double[] p = origin.clone();
                    p[axis] = (end == 0 ? a.from : a.to)[axis].doubleValue();
                    final float[] q = new float[3];
                    for (int c = 0; c < 3; c++) {
                        q[c] = s[i++] = a.toAxisCoordinate(c, p[c]).floatValue();
                    }
                    if (end == 1) {
                        final float[] t = q.clone();
                        t[axis] += 25;
                        axes.getChildren().add(label(titles[axis], t, 28));
                    }
                }
            }
            axes.getChildren().add(0, meshView(lines(s, new float[s.length / 3 * 2], 1.2), new PhongMaterial(Color.GRAY), false, DrawMode.FILL));
        });
    }

    /** Text at a scene point that always faces the camera. */
    private Text label(final String text, final float[] p, final double size) {
        final Text label = new Text(text);
        label.setFont(Font.font(size));
        label.setFill(Color.GRAY);
        label.setTranslateX(p[0]);
        label.setTranslateY(p[1]);
        label.setTranslateZ(p[2]);
        final Rotate[] undo = {new Rotate(0, Rotate.Y_AXIS), new Rotate(0, Rotate.X_AXIS), new Rotate(0, Rotate.Z_AXIS)};
        label.getTransforms().add(new Rotate(-90, Rotate.X_AXIS));
        undo[0].angleProperty().bind(spin.angleProperty().negate());
        undo[1].angleProperty().bind(tilt.angleProperty().negate());
        undo[2].angleProperty().bind(roll.angleProperty().negate());
        label.getTransforms().addAll(undo);
        return label;
    }
}
