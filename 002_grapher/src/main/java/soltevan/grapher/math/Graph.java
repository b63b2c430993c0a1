package soltevan.grapher.math;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.DoubleSummaryStatistics;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.DoubleStream;
import java.util.stream.IntStream;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableFloatArray;
import javafx.collections.ObservableIntegerArray;
import javafx.geometry.Point3D;
import javafx.scene.chart.XYChart;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.DrawMode;
import javafx.scene.shape.MeshView;

import soltevan.calculator.gui.EquationPanel;
import soltevan.calculator.math.BigMath;
import soltevan.calculator.math.CancelException;
import soltevan.calculator.math.Evaluator;
import soltevan.calculator.math.Function;
import soltevan.calculator.math.MathExpression;
import soltevan.calculator.math.MathLib;
import soltevan.calculator.util.Util;
import soltevan.grapher.gui.MainPanel;
import soltevan.grapher.gui.TablePanel;
import soltevan.grapher.util.Util3D;

/**
 * One line of the equation list with what it draws.
 */
public class Graph extends Function {
    public DrawAttributes drawAttributes;
    public ArrayList<Number[]> intersectionPoints = new ArrayList<>();
    protected Axis sheet;

    public Graph(final Axis sheet, final EquationPanel eqPanel, final DrawAttributes drawAttributes) {
        super(eqPanel);
        this.sheet = sheet;
        this.drawAttributes = drawAttributes;
        if (drawAttributes.coords == null) {
            drawAttributes.coords = new ArrayList<>();
        }
        if (drawAttributes.labels == null) {
            drawAttributes.labels = new ArrayList<>();
        }
    }

    public static Number[] newRow() {
        return new Number[9];
    }

    /**
     * A row of zeros of the current MathLib, so a row added to any kind of table shows a point.
     */
    public static Number[] newRowZeros() {
        final Number[] row = newRow();
        Arrays.fill(row, Evaluator.getInstance().getMath().zero());
        return row;
    }

    public void setSheet(final Axis sheet) {
        this.sheet = sheet;
    }

    /** A playing slider's text comes from GraphRenderer.animateSliders, ahead of its panel, once frames run. */
    @Override
    protected String getText(final int i) {
        return i == 1 && drawAttributes.isSlider() && eqPanel.isAnimButton() && GraphRenderer.isSliderRunning() ? drawAttributes.equation1 : super.getText(i);
    }

    /**
     * Decides the line's type from its parsed text: `name = number` is a slider; a function, a
     * comment, a calculation or an equation without graph variables is None; a graph keeps 2D or
     * 3D, and a line that becomes one takes the sheet shown. A blank line stays a graph, so it
     * can follow the sheet; a line that does not parse turns None (to show its error) on Enter
     * only. Returns whether the type changed.
     */
    public boolean updateType(final boolean enter) {
        final DrawAttributes.GraphType old = drawAttributes.type;
        final DrawAttributes.GraphType sheetType = drawAttributes.isGraph() ? old
                : MainPanel.getInstance().is3D() ? DrawAttributes.GraphType.Graph3D : DrawAttributes.GraphType.Graph2D;
        final MathExpression eq = getEquation(1);
        DrawAttributes.GraphType type = DrawAttributes.GraphType.None;
        if (drawAttributes.isTable() || drawAttributes.isGraph() && drawAttributes.isParametric()
                || eq == null && getText(1).isBlank()) {
            type = sheetType;
        } else if (eq == null) {
            type = enter ? type : old;
        } else if (eq.isComment() || eq.isFunction()) {
            type = DrawAttributes.GraphType.None;
        } else if (eq.getDefinedName() != null && eq.getNames().isEmpty()) {
            type = DrawAttributes.GraphType.Variable;
        } else if (eq.getNames().stream().anyMatch(MathExpression.GRAPH_VARIABLES::contains)) {
            type = sheetType;
        }
        if (type == DrawAttributes.GraphType.Variable) {
            fitSlider(eq);
        }
        if (type == old) {
            return false;
        }
        drawAttributes.setType(type);
        if (drawAttributes.is2D() != (drawAttributes.style == DrawAttributes.Style.Line) && !drawAttributes.isDrawPoints()) {
            drawAttributes.style = drawAttributes.is2D() ? DrawAttributes.Style.Line : DrawAttributes.Style.Surface;
        }
        return true;
    }

    /** Widens a slider's range to a power of ten when its value lies outside. */
    private void fitSlider(final MathExpression eq) {
        try {
            final double v = eq.evaluate(MathExpression.RIGHT, Map.of()).doubleValue();
            if (v < Double.parseDouble(drawAttributes.sliderMinValue) || v > Double.parseDouble(drawAttributes.sliderMaxValue)) {
                final String m = BigDecimal.TEN.pow((int) Math.ceil(Math.log10(Math.abs(v) + 1))).toPlainString();
                drawAttributes.sliderMinValue = "-" + m;
                drawAttributes.sliderMaxValue = m;
                MainPanel.getInstance().updateEqPanel(eqPanel);
            }
        } catch (RuntimeException e) {
            // not a number yet: the range stays
        }
    }

    public boolean isDrawable() {
        if (!drawAttributes.isGraph() || !drawAttributes.enabled) {
            return false;
        } else if (drawAttributes.isTable()) {
            return !drawAttributes.coords.isEmpty();
        }
        final int fields = !drawAttributes.isParametric() ? 1 : drawAttributes.is3D() ? 3 : 2;
        for (int i = 1; i <= fields; i++) {
            if (getEquation(i) == null || getEquation(i).isComment()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Computes this graph off the FX thread over the sheet's range and hands it to the window.
     */
    public void draw() {
        clearExtras(false);
        if (!isDrawable()) {
            clear();
        } else if (drawAttributes.isTable() && drawAttributes.is2D()) {
            drawTable2D();
        } else if (drawAttributes.is2D()) {
            draw2D();
        } else {
            draw3D();
        }
    }

    // ---- 2D (issue 5) ----

    /**
     * Shows x,y pairs as this graph's series on the 2D chart: segment pairs for an equation, one
     * polyline for an inequality, single points in points mode. Keeps them in lastXY.
     */
    protected void show2D(final double[] xy) {
        lastXY = xy;
        final DrawAttributes att = drawAttributes;
        final Color[] colors = pointColors;
        // colours along the points' own extent, as MyAreaChart's gradient spans its line
        final int dir = att.colorDirection == DrawAttributes.ColorDirection.X ? 0 : 1;
        final DoubleSummaryStatistics range = IntStream.range(0, xy.length / 2).mapToDouble(i -> xy[2 * i + dir]).summaryStatistics();
        final List<XYChart.Data<Number, Number>> data = new ArrayList<>(xy.length / 2);
        for (int i = 0; i + 1 < xy.length; i += 2) {
            final XYChart.Data<Number, Number> item = new XYChart.Data<>(xy[i], xy[i + 1]);
            if (att.isDrawPoints()) {
                final Color color = colors != null && colors[i / 2] != null ? colors[i / 2] : att.getColor((xy[i + dir] - range.getMin()) / (range.getMax() - range.getMin()));
                final Region dot = new Region();
                dot.setStyle("-fx-background-color: " + Util3D.toColorCss(color) + "; -fx-background-radius: 1000; -fx-padding: 0; -fx-background-insets: 0");
                item.setNode(dot);
            }
            data.add(item);
        }
        Platform.runLater(() -> {
            final MyAreaChart<Number, Number> chart = MainPanel.getInstance().getGraph2D();
            // Only points mode gives its items nodes; the chart's own symbols would sit unplaced.
            chart.setCreateSymbols(false);
            GraphManager.getInstance().seriesToGraphMap.put(series, att);
            if (!chart.getData().contains(series)) {
                chart.getData().add(series);
            }
            series.getData().setAll(data);
            Axis2D.instance.drawBackground();
        });
    }

    /** The x,y pairs last shown in 2D. */
    protected double[] lastXY;

    private static final int SAMPLES = 1000, GRID = 200;
    private final XYChart.Series<Number, Number> series = new XYChart.Series<>();
    private final Map<String, Number> vars = new HashMap<>();
    private int failures;

    /** A point of a curve at parameter p (its row filled when given). */
    private interface Curve {
        double[] at(double p, Number[] row);
    }

    /**
     * Equations solved for y or x and polar r = f(θ) are sampled along the axis or θ, parametric
     * ones along t, any other equation traced on a grid. An inequality solved for one variable is
     * one polyline that MyAreaChart shades.
     */
    private void draw2D() {
        final AxisAttributes axis = Axis2D.instance.getAxisAttributes();
        final double[] from = {axis.from[0].doubleValue(), axis.from[1].doubleValue()};
        final double[] to = {axis.to[0].doubleValue(), axis.to[1].doubleValue()};
        final MathExpression eq = getEquation(1);
        final String relation = eq.getRelation();
        final ArrayList<Number[]> rows = new ArrayList<>();
        final DoubleStream.Builder out = DoubleStream.builder();
        vars.clear();
        failures = 0;
        pointColors = null;
        drawAttributes.equalType = DrawAttributes.EqualType.EqualTo;
        if (drawAttributes.isParametric()) {
            final MathExpression eqY = getEquation(2);
            final double t0 = param(drawAttributes.paramFrom[0]), t1 = param(drawAttributes.paramTo[0]);
            curve((t, row) -> {
                vars.put("t", t);
                if (row != null) {
                    row[0] = t;
                }
                return point(row, value(eq, fieldSide(eq)), value(eqY, fieldSide(eqY)));
            }, t0, t1, from, to, false, rows, out);
        } else if (drawAttributes.isPolar() && (relation == null || eq.isName(MathExpression.LEFT, "r") && !eq.uses(MathExpression.RIGHT, "r"))) {
            curve((t, row) -> {
                vars.put("θ", t);
                final double r = value(eq, fieldSide(eq));
                if (row != null) {
                    row[2] = r;
                    row[3] = t;
                }
                return point(row, r * Math.cos(t), r * Math.sin(t));
            }, 0, 2 * Math.PI, from, to, false, rows, out);
        } else {
            // the variable (1 y, 0 x) alone on one side, and the other side, that gives it
            int solved = relation == null ? 1 : -1, side = MathExpression.LEFT;
            for (int k = 0; k < 4 && solved < 0; k++) {
                if (eq.isName(k % 2, k < 2 ? "y" : "x") && !eq.uses(1 - k % 2, k < 2 ? "y" : "x")) {
                    solved = k < 2 ? 1 : 0;
                    side = 1 - k % 2;
                }
            }
            if (solved < 0) {
                traceImplicit(eq, from, to, rows, out);
            } else {
                final boolean inequality = relation != null && !relation.equals("=");
                if (inequality) {
                    drawAttributes.equalVariableIndex = solved;
                    drawAttributes.equalType = relation.startsWith("<") == (side == MathExpression.RIGHT) ? DrawAttributes.EqualType.LessThan : DrawAttributes.EqualType.GreaterThan;
                }
                final int v = solved, f = side;
                final String other = v == 1 ? "x" : "y";
                curve((p, row) -> {
                    vars.put(other, p);
                    final double w = value(eq, f);
                    return v == 1 ? point(row, p, w) : point(row, w, p);
                }, from[1 - v], to[1 - v], from, to, inequality, rows, out);
            }
        }
        if (!drawAttributes.isTable()) {
            drawAttributes.coords = rows;
        }
        show2D(out.build().toArray());
    }

    /** A parametric or polar field is `x = …` or just the expression. */
    private static int fieldSide(final MathExpression eq) {
        return eq.getRelation() == null ? MathExpression.LEFT : MathExpression.RIGHT;
    }

    private static double param(final String text) {
        return Evaluator.getInstance().evaluate(text).doubleValue();
    }

    private static double[] point(final Number[] row, final double x, final double y) {
        if (row != null) {
            row[5] = x;
            row[6] = y;
        }
        return new double[]{x, y};
    }

    /** A side at the current variables; NaN where it has no value. Fails if it never has one. */
    private double value(final MathExpression eq, final int side) {
        BigMath.checkCancel();
        try {
            final double v = eq.evaluate(side, vars).doubleValue();
            failures = -1;
            return v;
        } catch (CancelException e) {
            throw e;
        } catch (RuntimeException e) {
            if (failures >= 0 && ++failures > 50) {
                throw e;
            }
            return Double.NaN;
        }
    }

    /**
     * Samples a curve from p0 to p1 into rows and out: segment pairs that skip gaps and poles,
     * or one polyline, or the points alone.
     */
    private void curve(final Curve curve, final double p0, final double p1, final double[] from, final double[] to,
                       final boolean polyline, final ArrayList<Number[]> rows, final DoubleStream.Builder out) {
        final boolean points = drawAttributes.isDrawPoints();
        final int n = points ? SAMPLES / 5 : SAMPLES;
        double[] prev = null;
        double prevP = 0;
        for (int i = 0; i <= n; i++) {
            final double p = p0 + (p1 - p0) * i / n;
            final Number[] row = Graph.newRow();
            final double[] q = curve.at(p, row);
            if (!Double.isFinite(q[0]) || !Double.isFinite(q[1])) {
                prev = null;
                continue;
            }
            rows.add(row);
            if (points || polyline) {
                for (int k = 0; k < 2; k++) {
                    final double h = to[k] - from[k];
                    out.add(polyline ? Math.max(from[k] - h, Math.min(to[k] + h, q[k])) : q[k]);
                }
            } else if (prev != null && !isPole(curve, prevP, p, prev, q, from, to) && !outside(prev, q, from, to)) {
                out.add(prev[0]).add(prev[1]).add(q[0]).add(q[1]);
            }
            prev = q;
            prevP = p;
        }
    }

    /** A jump wider than the view whose middle is not between its ends. */
    static boolean isPole(final Curve curve, final double p0, final double p1, final double[] a, final double[] b,
                          final double[] from, final double[] to) {
        double[] mid = null;
        for (int k = 0; k < 2; k++) {
            if (Math.abs(b[k] - a[k]) > to[k] - from[k]) {
                mid = mid == null ? curve.at((p0 + p1) / 2, null) : mid;
                if (!(Math.min(a[k], b[k]) <= mid[k] && mid[k] <= Math.max(a[k], b[k]))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Both ends beyond one side of the view widened by its size, so huge values stay out of the chart. */
    private static boolean outside(final double[] a, final double[] b, final double[] from, final double[] to) {
        for (int k = 0; k < 2; k++) {
            final double h = to[k] - from[k];
            if (Math.max(a[k], b[k]) < from[k] - h || Math.min(a[k], b[k]) > to[k] + h) {
                return true;
            }
        }
        return false;
    }

    /**
     * Marching squares over the view: left minus right side on a grid (with r and θ too), its
     * zero line as segments, a saddle cell split by its centre's sign.
     */
    private void traceImplicit(final MathExpression eq, final double[] from, final double[] to,
                               final ArrayList<Number[]> rows, final DoubleStream.Builder out) {
        final double[] gx = new double[GRID + 1], gy = new double[GRID + 1];
        final double[][] f = new double[GRID + 1][GRID + 1];
        for (int i = 0; i <= GRID; i++) {
            gx[i] = from[0] + (to[0] - from[0]) * i / GRID;
            gy[i] = from[1] + (to[1] - from[1]) * i / GRID;
        }
        for (int k = 0; k < f.length * f.length; k++) {
            f[k / f.length][k % f.length] = implicitValue(eq, gx[k / f.length], gy[k % f.length]);
        }
        final double[] c = new double[8];
        for (int i = 0; i < GRID; i++) {
            BigMath.checkCancel();
            for (int j = 0; j < GRID; j++) {
                final double[] v = {f[i][j], f[i + 1][j], f[i + 1][j + 1], f[i][j + 1]};
                final double[][] corner = {{gx[i], gy[j]}, {gx[i + 1], gy[j]}, {gx[i + 1], gy[j + 1]}, {gx[i], gy[j + 1]}};
                int n = 0;
                for (int k = 0; k < 4; k++) {
                    // each edge from its lower corner, so the neighbour cell finds the same point
                    final int k0 = k < 2 ? k : (k + 1) % 4, k1 = k < 2 ? k + 1 : k;
                    final double a = v[k0], b = v[k1];
                    if (Double.isFinite(a) && Double.isFinite(b) && (a < 0) != (b < 0)) {
                        final double t = a / (a - b);
                        final double[] p = corner[k0], q = corner[k1];
                        c[2 * n] = p[0] + t * (q[0] - p[0]);
                        c[2 * n + 1] = p[1] + t * (q[1] - p[1]);
                        n++;
                    }
                }
                if (n == 4 && (implicitValue(eq, (gx[i] + gx[i + 1]) / 2, (gy[j] + gy[j + 1]) / 2) < 0) != (v[0] < 0)) {
                    // the centre joins corners 1 and 3: pair edges 3-0 with 0-1 and 1-2 with 2-3
                    final double[] d = c.clone();
                    System.arraycopy(d, 6, c, 2, 2);
                    System.arraycopy(d, 2, c, 6, 2);
                }
                for (int k = 0; k + 1 < n; k += 2) {
                    for (int e = k; e <= k + 1; e++) {
                        final Number[] row = Graph.newRow();
                        rows.add(row);
                        point(row, c[2 * e], c[2 * e + 1]);
                        if (e == k || !drawAttributes.isDrawPoints()) {
                            out.add(c[2 * e]).add(c[2 * e + 1]);
                        }
                    }
                }
            }
        }
    }

    private double implicitValue(final MathExpression eq, final double x, final double y) {
        vars.put("x", x);
        vars.put("y", y);
        vars.put("r", Math.hypot(x, y));
        vars.put("θ", Math.atan2(y, x));
        return value(eq, MathExpression.LEFT) - (eq.getRelation() == null ? 0 : value(eq, MathExpression.RIGHT));
    }

    // ---- 3D (issue 6) ----

    /**
     * Shows triangles as this graph's node in Axis3D, in its style and colours: vertices are x,y,z
     * in graph coordinates, triangles three vertex indexes each; those leaving the axes are left
     * out. Keeps them in lastVertices and lastTriangles.
     */
    protected void show3DMesh(final float[] vertices, final int[] triangles) {
        final int[] shown = new int[triangles.length];
        int n = 0;
        for (int i = 0; i < triangles.length; i += 3) {
            if (inRange(vertices, triangles[i]) && inRange(vertices, triangles[i + 1]) && inRange(vertices, triangles[i + 2])) {
                System.arraycopy(triangles, i, shown, n, 3);
                n += 3;
            }
        }
        lastVertices = vertices;
        lastTriangles = Arrays.copyOf(shown, n);
        show3D(0, vertices, lastTriangles, List.of());
    }

    /** Shows points (x,y,z each, graph coordinates) as this graph's node in Axis3D. */
    protected void show3DPoints(final double[] points) {
        showPoints3D(1, points);
    }

    /** Shows line segments (two x,y,z points each, graph coordinates) as this graph's node in Axis3D. */
    protected void show3DLines(final double[] segments) {
        showPoints3D(2, segments);
    }

    /** The mesh last shown in 3D. */
    protected float[] lastVertices;
    protected int[] lastTriangles;
    /** The slots (1 mesh, 2 points, 4 lines) shown by the current draw. */
    private int shown3D;

    private boolean inRange(final float[] v, final int vertex) {
        final AxisAttributes axis = sheet.getAxisAttributes();
        for (int c = 0; c < 3; c++) {
            final double from = axis.from[c].doubleValue(), to = axis.to[c].doubleValue(), value = v[3 * vertex + c];
            // NaN fails too
            if (!(value >= from - (to - from) * 1e-4 && value <= to + (to - from) * 1e-4)) {
                return false;
            }
        }
        return true;
    }

    /** Points (slot 1) or segments (slot 2, two points each) inside the axes, with their pointColors if any. */
    private void showPoints3D(final int slot, final double[] points) {
        final Color[] colors = pointColors != null && pointColors.length == points.length / 3 ? pointColors : null;
        final ArrayList<Color> kept = new ArrayList<>();
        final float[] p = new float[points.length];
        int n = 0;
        for (int i = 0; i < points.length / 3; i += slot) {
            for (int k = 0; k < 3 * slot; k++) {
                p[n + k] = (float) points[3 * i + k];
            }
            if (inRange(p, n / 3) && inRange(p, n / 3 + slot - 1)) {
                n += 3 * slot;
                for (int k = 0; colors != null && k < slot; k++) {
                    kept.add(colors[i + k]);
                }
            }
        }
        show3D(slot, Arrays.copyOf(p, n), null, kept);
    }

    /**
     * Puts a mesh (slot 0), points (1) or segments (2) of graph points p into this graph's slot of
     * Axis3D, in its colours: one texture pixel per point for colors, else a strip of the gradient
     * along the colour direction. A surface is lit; planes (a wire), points and lines are flat.
     */
    private void show3D(final int slot, final float[] p, final int[] triangles, final List<Color> colors) {
        shown3D |= 1 << slot;
        final int n = p.length / 3;
        final float[] uv = new float[2 * n];
        final PhongMaterial material = new PhongMaterial(drawAttributes.getColorFrom(true));
        WritableImage image = null;
        if (!colors.isEmpty()) {
            final int w = (int) Math.ceil(Math.sqrt(n)), h = (n + w - 1) / w;
            image = new WritableImage(w, h);
            for (int i = 0; i < n; i++) {
                image.getPixelWriter().setColor(i % w, i / w, colors.get(i));
                uv[2 * i] = (i % w + 0.5f) / w;
                uv[2 * i + 1] = (i / w + 0.5f) / h;
            }
        } else if (!drawAttributes.isColorSingle()) {
            final int d = drawAttributes.colorDirection.ordinal();
            float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
            for (int i = 0; i < n; i++) {
                if (inRange(p, i)) {
                    min = Math.min(min, p[3 * i + d]);
                    max = Math.max(max, p[3 * i + d]);
                }
            }
            for (int i = 0; i < n; i++) {
                final float u = (p[3 * i + d] - min) / (max - min);
                uv[2 * i] = u >= 0 && u <= 1 ? u : u > 1 ? 1 : 0;
                uv[2 * i + 1] = 0.5f;
            }
            final float opacity = (float) drawAttributes.opacity;
            final List<ColorGradient> stops = drawAttributes.isColorDouble()
                    ? List.of(new ColorGradient(drawAttributes.getColorFrom(), 0), new ColorGradient(drawAttributes.getColorTo(), 1))
                    : drawAttributes.colorGradients;
            image = new WritableImage(256, 1);
            for (int x = 0; x < 256; x++) {
                Color color = stops.get(stops.size() - 1).color.toColor(opacity);
                for (int k = stops.size() - 1; k > 0; k--) {
                    final ColorGradient a = stops.get(k - 1), b = stops.get(k);
                    if (x / 255.0 <= b.position) {
                        color = a.color.toColor(opacity).interpolate(b.color.toColor(opacity),
                                (x / 255.0 - a.position) / Math.max(b.position - a.position, 1e-9));
                    }
                }
                image.getPixelWriter().setColor(x, 0, color);
            }
        }
        if (image != null) {
            material.setDiffuseColor(Color.WHITE);
            material.setDiffuseMap(image);
        }
        final float[] scene = Axis3D.instance.toScene(p);
        final boolean lit = slot == 0 && !drawAttributes.isDrawPlanes();
        final Axis3D.Mesh mesh = slot == 0 ? new Axis3D.Mesh(scene, uv, triangles) : slot == 1
                ? Axis3D.points(scene, uv, 1 + drawAttributes.thickness / 2) : Axis3D.lines(scene, uv, drawAttributes.thickness / 2);
        Axis3D.instance.setGraphNode(this, slot, mesh.triangles().length == 0 ? null
                : Axis3D.meshView(mesh, material, lit, lit || slot > 0 ? DrawMode.FILL : DrawMode.LINE), !lit);
    }

    /**
     * Draws this 3D graph: a table, a surface on a grid (explicit z = f(x, y) or solved for x or y,
     * parametric in t and s, cylindrical r = f(θ, z), spherical r = f(θ, φ)), or else an implicit
     * equation or inequality. Removes what the last draw showed and this one did not.
     */
    private void draw3D() {
        shown3D = 0;
        lastVertices = null;
        if (drawAttributes.isTable()) {
            drawTable3D();
        } else if (!drawSurface3D()) {
            drawImplicit3D();
        }
        for (int slot = 0; slot < 3; slot++) {
            if ((shown3D & 1 << slot) == 0) {
                Axis3D.instance.setGraphNode(this, slot, null, false);
            }
        }
    }

    /** The side of e that gives name: the other side of "name =", the whole of a plain expression; -1 if none. */
    private static int valueSide(final MathExpression e, final String name) {
        if (e == null || e.getRelation() == null) {
            return e == null ? -1 : MathExpression.LEFT;
        }
        for (int side = 0; side < 2; side++) {
            if ("=".equals(e.getRelation()) && e.isName(side, name) && !e.uses(1 - side, name)) {
                return 1 - side;
            }
        }
        return -1;
    }

    /**
     * Draws a surface on a grid of u and v, where the equations give solved (0 x, 1 y, 2 z), x, y
     * and z (parametric) or r; false for an equation that is no such surface.
     */
    private boolean drawSurface3D() {
        final int grid = drawAttributes.isDrawSurface() ? 50 : 25, polar = drawAttributes.isSpherical() ? 2 : drawAttributes.isCylindrical() ? 1 : 0;
        final boolean parametric = drawAttributes.isParametric();
        final AxisAttributes axis = sheet.getAxisAttributes();
        final MathExpression[] eq = {getEquation(1), getEquation(2), getEquation(3)};
        final int[] sides = new int[3];
        String u = "t", v = "s";
        double[] range = new double[4];
        int solved = 0;
        if (parametric) {
            for (int i = 0; i < 4; i++) {
                range[i] = Evaluator.getInstance().evaluate((i % 2 == 0 ? drawAttributes.paramFrom : drawAttributes.paramTo)[i / 2]).doubleValue();
            }
            for (int i = 0; i < 3; i++) {
                // A field left blank or not valid draws nothing.
                if ((sides[i] = valueSide(eq[i], "xyz".substring(i, i + 1))) < 0) {
                    return true;
                }
            }
        } else if (polar > 0) {
            u = "θ";
            v = polar == 1 ? "z" : "φ";
            range = new double[]{0, 2 * Math.PI, polar == 1 ? axis.from[2].doubleValue() : 0, polar == 1 ? axis.to[2].doubleValue() : Math.PI};
            sides[0] = valueSide(eq[0], "r");
        } else {
            for (solved = 2; solved > 0 && valueSide(eq[0], "xyz".substring(solved, solved + 1)) < 0; solved--) {
            }
            sides[0] = valueSide(eq[0], "xyz".substring(solved, solved + 1));
            u = solved == 0 ? "y" : "x";
            v = solved == 2 ? "y" : "z";
            range = new double[]{axis.from["xyz".indexOf(u)].doubleValue(), axis.to["xyz".indexOf(u)].doubleValue(),
                    axis.from["xyz".indexOf(v)].doubleValue(), axis.to["xyz".indexOf(v)].doubleValue()};
        }
        if (sides[0] < 0) {
            return false;
        }
        // The row slots of u and v: t and s, θ and z or φ, or two of x, y, z
        final int slotU = parametric ? 0 : polar > 0 ? 3 : 5 + "xyz".indexOf(u), slotV = parametric ? 1 : polar > 0 ? 4 : 5 + "xyz".indexOf(v);
        final MathLib<Number> math = Evaluator.getInstance().getMath();
        final HashMap<String, Number> variables = new HashMap<>();
        final float[] vertices = new float[(grid + 1) * (grid + 1) * 3];
        final ArrayList<Number[]> coords = new ArrayList<>();
        RuntimeException error = null;
        for (int i = 0, k = 0; i <= grid; i++) {
            for (int j = 0; j <= grid; j++, k += 3) {
                BigMath.checkCancel();
                final double a = range[0] + (range[1] - range[0]) * i / grid, b = range[2] + (range[3] - range[2]) * j / grid;
                final Number[] row = newRow();
                variables.put(u, row[slotU] = math.createNumber(a));
                variables.put(v, row[slotV] = math.createNumber(b));
                final double[] xyz = new double[3];
                try {
                    for (int c = 0; c < (parametric ? 3 : 1); c++) {
                        xyz[c] = eq[c].evaluate(sides[c], variables).doubleValue();
                    }
                } catch (CancelException e) {
                    throw e;
                } catch (RuntimeException e) {
                    error = e;
                    xyz[0] = Double.NaN;
                }
                if (polar > 0) {
                    final double r = xyz[0], sin = polar == 2 ? Math.sin(b) : 1;
                    row[2] = math.createNumber(r);
                    xyz[0] = r * sin * Math.cos(a);
                    xyz[1] = r * sin * Math.sin(a);
                    xyz[2] = polar == 2 ? r * Math.cos(b) : b;
                } else if (!parametric) {
                    xyz[solved] = xyz[0];
                    xyz["xyz".indexOf(u)] = a;
                    xyz["xyz".indexOf(v)] = b;
                }
                for (int c = 0; c < 3; c++) {
                    vertices[k + c] = (float) xyz[c];
                    row[5 + c] = math.createNumber(xyz[c]);
                }
                if (Double.isFinite(xyz[0] + xyz[1] + xyz[2])) {
                    coords.add(row);
                }
            }
        }
        if (coords.isEmpty() && error != null) {
            throw error;
        }
        final int[] triangles = new int[grid * grid * 6];
        for (int i = 0, t = 0; i < grid * (grid + 1); i++) {
            if (i % (grid + 1) < grid) {
                final int[] two = {i, i + grid + 1, i + 1, i + 1, i + grid + 1, i + grid + 2};
                System.arraycopy(two, 0, triangles, t, 6);
                t += 6;
            }
        }
        drawAttributes.coords = coords;
        if (drawAttributes.isDrawPoints()) {
            show3DPoints(IntStream.range(0, vertices.length).mapToDouble(i -> vertices[i]).toArray());
            lastVertices = vertices;
            lastTriangles = triangles;
        } else {
            show3DMesh(vertices, triangles);
        }
        return true;
    }

    // ---- Implicit 3D, 3D inequalities, intersections (issue 7) ----

    /** Grid points a side: 32 cells in the box and a layer outside. */
    private static final int N = 35;
    /** A cube's six tetrahedra around its diagonal 0-6. */
    private static final int[] TETRAHEDRA = {0, 6, 1, 2, 0, 6, 2, 3, 0, 6, 3, 7, 0, 6, 7, 4, 0, 6, 4, 5, 0, 6, 5, 1};
    /** Axis3D owner of the inequality region (slot 0) and intersection lines (1). */
    private final Object extras3D = new Object();
    private final XYChart.Series<Number, Number> intersectionSeries = new XYChart.Series<>();

    /** Left minus right side at (x, y[, z]), with r, θ[, φ] if polar; NaN where undefined. */
    private static double side(final Graph graph, final double... p) {
        final MathLib<Number> math = Evaluator.getInstance().getMath();
        final Map<String, Number> vars = new HashMap<>();
        double r = Math.hypot(p[0], p[1]);
        for (int c = 0; c < p.length; c++) {
            vars.put("xyz".substring(c, c + 1), math.createNumber(p[c]));
        }
        if (graph.drawAttributes.isSpherical()) {
            vars.put(DrawAttributes.SPHERICAL[1], math.createNumber(Math.atan2(r, p[2])));
            r = Math.hypot(r, p[2]);
        }
        if (graph.drawAttributes.isPolar()) {
            vars.put("r", math.createNumber(r));
            vars.put(DrawAttributes.SPHERICAL[0], math.createNumber(Math.atan2(p[1], p[0])));
        }
        try {
            final MathExpression eq = graph.getEquation(1);
            return eq.evaluate(MathExpression.LEFT, vars).doubleValue() - eq.evaluate(MathExpression.RIGHT, vars).doubleValue();
        } catch (CancelException e) {
            throw e;
        } catch (RuntimeException e) {
            return Double.NaN;
        }
    }

    private boolean isRelation() {
        return !drawAttributes.isTable() && !drawAttributes.isParametric() && getEquation(1) != null && getEquation(1).getRelation() != null;
    }

    private boolean isInequality3D() {
        return drawAttributes.is3D() && isRelation() && !getEquation(1).getRelation().equals("=");
    }

    /** 2.825f as 2.825, not 2.82500004768372. */
    private static double decimal(final float value) {
        return Double.parseDouble(Float.toString(value));
    }

    /**
     * Left − right = 0 by marching tetrahedra over the axis box. An inequality adds, half
     * transparent, the walls that close on the box the region where it holds.
     */
    private void drawImplicit3D() {
        final AxisAttributes axis = sheet.getAxisAttributes();
        final double[] from = new double[3], step = new double[3];
        for (int a = 0; a < 3; a++) {
            step[a] = (axis.to[a].doubleValue() - axis.from[a].doubleValue()) / (N - 3);
            from[a] = axis.from[a].doubleValue() - step[a];
        }
        final Marcher marcher = new Marcher(from, step);
        // Outside the box no surface. The region's walls: the outer layer so high that they fall on
        // the box, and the inside left out but for the box's own layer.
        final double[] g = new double[N * N * N], h = new double[g.length];
        final double sign = getEquation(1).getRelation().startsWith(">") ? -1 : 1;
        for (int i = 0; i < g.length; i++) {
            BigMath.checkCancel();
            final int a = i / N / N, b = i / N % N, c = i % N;
            final boolean out = Math.min(a, Math.min(b, c)) == 0 || Math.max(a, Math.max(b, c)) == N - 1;
            g[i] = out ? Double.NaN : side(this, marcher.coordinate(i, 0), marcher.coordinate(i, 1), marcher.coordinate(i, 2));
            h[i] = out ? Double.MAX_VALUE : Math.min(a, Math.min(b, c)) == 1 || Math.max(a, Math.max(b, c)) == N - 2 ? sign * g[i] : Double.NaN;
        }
        marcher.march(g);
        final float[] v = marcher.vertices.toArray(null);
        final int[] t = marcher.triangles.toArray(null);
        final double[] points = new double[v.length];
        final ArrayList<Number[]> rows = new ArrayList<>();
        for (int i = 0; i < v.length; i++) {
            points[i] = decimal(v[i]);
            if (i % 3 == 0) {
                rows.add(newRow());
            }
            rows.get(i / 3)[5 + i % 3] = Evaluator.getInstance().getMath().createNumber(points[i]);
        }
        drawAttributes.coords = rows;
        if (drawAttributes.isDrawPoints()) {
            lastVertices = v;
            lastTriangles = t;
            show3DPoints(points);
        } else {
            show3DMesh(v, t);
        }
        if (!isInequality3D()) {
            return;
        }
        marcher.march(h);
        final float[] w = marcher.vertices.toArray(null);
        final Axis3D.Mesh mesh = new Axis3D.Mesh(Axis3D.instance.toScene(w), new float[w.length / 3 * 2], marcher.triangles.toArray(null));
        Axis3D.instance.setGraphNode(extras3D, 0, Axis3D.meshView(mesh,
                new PhongMaterial(drawAttributes.getColorFrom().deriveColor(0, 1, 1, 0.5)), true, DrawMode.FILL), false);
    }

    /** Marching tetrahedra on the grid (index (i * N + j) * N + k), triangles facing the positive side. */
    private static final class Marcher {
        final ObservableFloatArray vertices = FXCollections.observableFloatArray();
        final ObservableIntegerArray triangles = FXCollections.observableIntegerArray();
        private final Map<Long, Integer> edges = new HashMap<>();
        private final double[] from, step;
        private double[] g;

        Marcher(final double[] from, final double[] step) {
            this.from = from;
            this.step = step;
        }

        double coordinate(final int index, final int axis) {
            return from[axis] + (axis == 0 ? index / N / N : axis == 1 ? index / N % N : index % N) * step[axis];
        }

        /** Cubes that wrap round the rows lie in the outer layer, all NaN or positive: they add nothing. */
        void march(final double[] values) {
            g = values;
            vertices.clear();
            triangles.clear();
            edges.clear();
            final int[] corner = {0, N * N, N * N + N, N, 1, N * N + 1, N * N + N + 1, N + 1}, s = new int[4];
            for (int base = 0; base + corner[6] < g.length; base++) {
                BigMath.checkCancel();
                for (int q = 0; q < 24; q += 4) {
                    // positive corners first, the others from the end
                    int positive = 0, negative = 3;
                    boolean nan = false;
                    for (int c = 0; c < 4; c++) {
                        final int index = base + corner[TETRAHEDRA[q + c]];
                        nan |= Double.isNaN(g[index]);
                        s[g[index] > 0 ? positive++ : negative--] = index;
                    }
                    if (nan || positive % 4 == 0) {
                        continue;
                    }
                    if (positive == 2) {
                        final int a = vertex(s[0], s[2]), c = vertex(s[1], s[3]);
                        triangle(a, vertex(s[0], s[3]), c, s);
                        triangle(a, c, vertex(s[1], s[2]), s);
                    } else {
                        final int odd = positive == 1 ? 0 : 3;
                        triangle(vertex(s[odd], s[(odd + 1) % 4]), vertex(s[odd], s[(odd + 2) % 4]), vertex(s[odd], s[(odd + 3) % 4]), s);
                    }
                }
            }
        }

        private Point3D grid(final int index) {
            return new Point3D(coordinate(index, 0), coordinate(index, 1), coordinate(index, 2));
        }

        private Point3D vertex(final int v) {
            return new Point3D(vertices.get(3 * v), vertices.get(3 * v + 1), vertices.get(3 * v + 2));
        }

        /** Where the values change sign on the edge a-b; one vertex for all its triangles. */
        private int vertex(final int a, final int b) {
            return edges.computeIfAbsent((long) Math.min(a, b) * g.length + Math.max(a, b), key -> {
                final Point3D p = grid(a).add(grid(b).subtract(grid(a)).multiply(g[a] / (g[a] - g[b])));
                vertices.addAll((float) p.getX(), (float) p.getY(), (float) p.getZ());
                return vertices.size() / 3 - 1;
            });
        }

        /** Adds the triangle with its normal towards the positive corner s[0], from s[3]. */
        private void triangle(final int a, final int b, final int c, final int[] s) {
            final Point3D o = vertex(a);
            final boolean flip = vertex(b).subtract(o).crossProduct(vertex(c).subtract(o)).dotProduct(grid(s[0]).subtract(grid(s[3]))) < 0;
            triangles.addAll(a, flip ? c : b, flip ? b : c);
        }
    }

    /**
     * Where another enabled equation of this sheet (left minus right) changes sign along this
     * graph's segments (2D) or triangle edges (3D): points, in 3D joined across each triangle into
     * lines; kept in intersectionPoints.
     */
    public void drawIntersectionLines() {
        final boolean is3D = drawAttributes.is3D();
        final int dim = is3D ? 3 : 2;
        final float[] v = lastVertices;
        final double[] xy = lastXY;
        final double[][] p = new double[is3D ? v == null || lastTriangles == null ? 0 : v.length / 3 : xy == null ? 0 : xy.length / 2][dim];
        for (int i = 0; i < p.length; i++) {
            for (int c = 0; c < dim; c++) {
                p[i][c] = is3D ? decimal(v[3 * i + c]) : xy[2 * i + c];
            }
        }
        // 2D: point pairs, or one polyline for an inequality
        final int next = is3D ? 3 : drawAttributes.equalType == DrawAttributes.EqualType.EqualTo ? 2 : 1;
        final int[] t = is3D && p.length > 0 ? lastTriangles : IntStream.range(0, p.length).toArray();
        final ArrayList<double[]> points = new ArrayList<>();
        final ObservableFloatArray lines = FXCollections.observableFloatArray();
        for (EquationPanel panel : GraphManager.getInstance().getEqPanels().toArray(new EquationPanel[0])) {
            final Graph other = GraphManager.getInstance().get(panel);
            if (other == this || other.drawAttributes.type != drawAttributes.type || !other.isDrawable() || !other.isRelation()) {
                continue;
            }
            final double[] g = new double[p.length];
            for (int i = 0; i < p.length; i++) {
                g[i] = side(other, p[i]);
            }
            // Each edge's crossing is found once, though two triangles share it.
            final Map<Long, double[]> found = new HashMap<>();
            for (int i = 0; i + dim <= t.length; i += next) {
                BigMath.checkCancel();
                double[] first = null;
                for (int e = 0; e < (is3D ? 3 : 1); e++) {
                    final int a = t[i + e], b = t[i + (e + 1) % dim];
                    final double[] q = found.computeIfAbsent((long) Math.min(a, b) * p.length + Math.max(a, b), key -> {
                        final double[] c = crossing(other, p[a], p[b], g[a], g[b]);
                        if (c != null) {
                            points.add(c);
                        }
                        return c;
                    });
                    if (q != null && first != null) {
                        for (int c = 0; c < 6; c++) {
                            lines.addAll((float) (c < 3 ? first : q)[c % 3]);
                        }
                    } else if (q != null) {
                        first = q;
                    }
                }
            }
        }
        final MathLib<Number> math = Evaluator.getInstance().getMath();
        final ArrayList<Number[]> rows = new ArrayList<>();
        for (double[] q : points) {
            rows.add(new Number[]{math.createNumber(q[0]), math.createNumber(q[1]), math.createNumber(is3D ? q[2] : 0)});
        }
        intersectionPoints = rows;
        final float[] scene = Axis3D.instance.toScene(lines.toArray(null));
        Axis3D.instance.setGraphNode(extras3D, 1, scene.length == 0 ? null : Axis3D.meshView(Axis3D.lines(scene,
                new float[scene.length / 3 * 2], 1 + drawAttributes.thickness), new PhongMaterial(Color.BLACK), false, DrawMode.FILL), true);
        showIntersections2D(is3D ? null : points);
    }

    /**
     * Where the other's left − right (va, vb) changes sign on a-b; null for none or a pole. Refined
     * onto both graphs if this one is cartesian (a polar r may be negative).
     */
    private double[] crossing(final Graph other, final double[] a, final double[] b, final double va, final double vb) {
        if (Double.isNaN(va) || Double.isNaN(vb) || va > 0 == vb > 0) {
            return null;
        }
        final double[] p = new double[a.length];
        double length = 0;
        for (int c = 0; c < p.length; c++) {
            p[c] = a[c] + va / (va - vb) * (b[c] - a[c]);
            length = Math.max(length, Math.abs(b[c] - a[c]));
        }
        if (isRelation() && !drawAttributes.isPolar()) {
            return refine(p, other, 2 * length);
        }
        return Math.abs(side(other, p)) <= (Math.abs(va) + Math.abs(vb)) / 2 ? p : null;
    }

    /** Newton steps (in 3D the shortest) onto both graphs; null if they do not settle within maxMove. */
    private double[] refine(final double[] p, final Graph other, final double maxMove) {
        final double[] q = p.clone(), f = new double[2];
        final double[][] d = new double[2][p.length];
        double move = maxMove;
        for (int iteration = 0; iteration < 8 && move > 1e-9 * maxMove; iteration++) {
            for (int e = 0; e < 2; e++) {
                final Graph graph = e == 0 ? this : other;
                f[e] = side(graph, q);
                for (int k = 0; k < q.length; k++) {
                    final double x = q[k], h = 1e-7 * (1 + Math.abs(x));
                    q[k] = x + h;
                    d[e][k] = (side(graph, q) - f[e]) / h;
                    q[k] = x;
                }
            }
            double a = 0, b = 0, c = 0;
            for (int k = 0; k < q.length; k++) {
                a += d[0][k] * d[0][k];
                b += d[0][k] * d[1][k];
                c += d[1][k] * d[1][k];
            }
            final double det = a * c - b * b, u = (c * f[0] - b * f[1]) / det, w = (a * f[1] - b * f[0]) / det;
            if (!(det > 1e-9 * a * c)) {
                return null;
            }
            move = 0;
            for (int k = 0; k < q.length; k++) {
                final double step = u * d[0][k] + w * d[1][k];
                q[k] -= step;
                move = Math.max(move, Math.abs(step));
                if (!(Math.abs(q[k] - p[k]) <= maxMove)) {
                    return null;
                }
            }
        }
        return move > 1e-9 * maxMove ? null : q;
    }

    /** Removes the intersections unless drawn after this draw, and the region unless redrawn. */
    private void clearExtras(final boolean all) {
        if (all || !drawAttributes.isDrawIntersection() || !isDrawable()) {
            intersectionPoints = new ArrayList<>();
            Axis3D.instance.setGraphNode(extras3D, 1, null, false);
            showIntersections2D(null);
        }
        if (all || !isInequality3D()) {
            Axis3D.instance.setGraphNode(extras3D, 0, null, false);
        }
    }

    /** The points as a series of black-ringed dots; none for null. */
    private void showIntersections2D(final List<double[]> xy) {
        final DrawAttributes points = new DrawAttributes();
        points.style = DrawAttributes.Style.Points;
        points.thickness = drawAttributes.thickness + 6;
        final List<XYChart.Data<Number, Number>> data = new ArrayList<>();
        for (double[] p : xy == null ? List.<double[]>of() : xy) {
            final XYChart.Data<Number, Number> item = new XYChart.Data<>(p[0], p[1]);
            final Region dot = new Region();
            dot.setStyle("-fx-background-color: black, " + Util3D.toColorCss(drawAttributes.getColorFrom())
                    + "; -fx-background-insets: 0, 2; -fx-background-radius: 9");
            item.setNode(dot);
            data.add(item);
        }
        Platform.runLater(() -> {
            final MyAreaChart<Number, Number> chart = MainPanel.getInstance().getGraph2D();
            if (xy == null) {
                chart.getData().remove(intersectionSeries);
                GraphManager.getInstance().seriesToGraphMap.remove(intersectionSeries);
                return;
            }
            GraphManager.getInstance().seriesToGraphMap.put(intersectionSeries, points);
            if (!chart.getData().contains(intersectionSeries)) {
                chart.getData().add(intersectionSeries);
            }
            intersectionSeries.getData().setAll(data);
        });
    }

    // ---- Tables (issue 8) ----

    /**
     * Colours of the points last handed to show2D or show3DPoints, one per point, from a 4D or
     * colour index table; null when the graph's own colours apply.
     */
    protected Color[] pointColors;
    private Thread liveTableThread;

    /** Draws this 2D table's rows as points or lines. */
    private void drawTable2D() {
        drawTable();
    }

    private void drawTable3D() {
        drawTable();
    }

    /**
     * The rows as points, or as lines through the rows in their order; rows without a point are
     * skipped. Slot 8 of a 4D table places its colour between the from and to colours; of a
     * colour index table, it picks one of the graph's colours.
     */
    private void drawTable() {
        if (drawAttributes.isLiveTable() && !isLiveTableThreadRunning()) startLiveTableThread();
        final int dim = drawAttributes.is3D() ? 3 : 2;
        final boolean points = drawAttributes.isDrawPoints();
        final ArrayList<double[]> rows = new ArrayList<>();
        double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
        for (Number[] row : new ArrayList<>(drawAttributes.coords)) {
            final double[] p = tablePoint(row);
            if (p == null) continue;
            rows.add(p);
            min = Math.min(min, p[3]);
            max = Math.max(max, p[3]);
        }
        if (drawAttributes.isPolar() && this == GraphManager.getInstance().getCurrentGraph()) {
            // The table's copies of the rows get the x, y, z just worked out
            Platform.runLater(() -> {
                final List<Object[]> items = MainPanel.getInstance().getTable().getItems();
                for (int i = 0; i < Math.min(items.size(), drawAttributes.coords.size()); i++) System.arraycopy(drawAttributes.coords.get(i), 5, items.get(i), 5, 3);
                MainPanel.getInstance().getTable().refresh();
            });
        }
        final Color from = drawAttributes.getColorFrom(true), to = drawAttributes.getColorTo(true);
        final List<Color> colors = drawAttributes.isColorSingle() ? List.of(from) : drawAttributes.isColorDouble() ? List.of(from, to)
                : drawAttributes.colorGradients.stream().map(g -> g.color.toColor((float) drawAttributes.opacity)).toList();
        // Lines: a segment from each row to the next
        final int n = points ? rows.size() : 2 * Math.max(rows.size() - 1, 0);
        final double[] data = new double[n * dim];
        final Color[] pointColors = drawAttributes.isTable4D() ? new Color[n] : null;
        for (int i = 0; i < n; i++) {
            final double[] p = rows.get(points ? i : (i + 1) / 2);
            System.arraycopy(p, 0, data, i * dim, dim);
            if (pointColors == null) continue;
            pointColors[i] = drawAttributes.isTableColorIndex() ? colors.get(Math.floorMod((int) Math.floor(p[3]), colors.size()))
                    : from.interpolate(to, max > min ? (p[3] - min) / (max - min) : 0);
        }
        this.pointColors = pointColors;
        if (dim == 2) show2D(data);
        else if (points) show3DPoints(data);
        else show3DLines(data);
    }

    /**
     * A table row's x, y, z and fourth value, or null when it has no point; a polar row (r, θ
     * and z or φ in slots 2 to 4) gets its x, y, z written into slots 5 to 7 first, so the table
     * and the row selection show them.
     */
    double[] tablePoint(final Number[] row) {
        final boolean is3D = drawAttributes.is3D();
        if (drawAttributes.isPolar() && row[2] != null && row[3] != null && (!is3D || row[4] != null)) {
            final MathLib<Number> math = Evaluator.getInstance().getMath();
            final double r = row[2].doubleValue(), t = row[3].doubleValue(), u = is3D ? row[4].doubleValue() : 0;
            final double sin = drawAttributes.isSpherical() ? Math.sin(u) : 1;
            row[5] = math.createNumber(r * sin * Math.cos(t));
            row[6] = math.createNumber(r * sin * Math.sin(t));
            if (is3D) row[7] = math.createNumber(drawAttributes.isSpherical() ? r * Math.cos(u) : u);
        }
        if (row[5] == null || row[6] == null || is3D && row[7] == null) return null;
        return new double[]{row[5].doubleValue(), row[6].doubleValue(), is3D ? row[7].doubleValue() : 0,
                row[8] == null ? 0 : row[8].doubleValue()};
    }

    /**
     * Re-imports the live table file a moment after its modified time changes (once it has stayed
     * the same for one poll, so a file being written is not read half way), while it is a live
     * table.
     */
    private void startLiveTableThread() {
        liveTableThread = new Thread(() -> {
            long seen = drawAttributes.liveTableFile.lastModified(), read = seen;
            try {
                while (drawAttributes.isLiveTable()) {
                    Thread.sleep(500);
                    final File file = drawAttributes.liveTableFile;
                    final long modified = file == null ? read : file.lastModified();
                    if (modified != seen) {
                        seen = modified;
                    } else if (modified != read) {
                        read = modified;
                        Platform.runLater(() -> {
                            try {
                                TablePanel.getInstance().openFileFx(file, this, true);
                            } catch (Exception e) {
                                Util.reportError(e);
                            }
                            final boolean current = this == GraphManager.getInstance().getCurrentGraph();
                            if (current) TablePanel.getInstance().refresh();
                            MainPanel.getInstance().draw(current ? MainPanel.EVENT_KEY_PRESS : MainPanel.EVENT_RECOMPUTE);
                        });
                    }
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }, "Live table");
        liveTableThread.setDaemon(true);
        liveTableThread.start();
    }

    public void clear() {
        clearExtras(true);
        lastXY = null;
        if (!drawAttributes.isTable()) {
            drawAttributes.coords = new ArrayList<>();
        }
        Platform.runLater(() -> {
            MainPanel.getInstance().getGraph2D().getData().remove(series);
            GraphManager.getInstance().seriesToGraphMap.remove(series);
        });
        Axis3D.instance.removeGraphNodes(this);
    }

    public void clearLabels() {
        drawAttributes.labels.clear();
    }

    public boolean isLiveTableThreadRunning() {
        return liveTableThread != null && liveTableThread.isAlive();
    }

    /** The line's text becomes the live file's name in brackets. */
    public void updateTableName() {
        final File file = drawAttributes.liveTableFile;
        if (file != null) eqPanel.setEqText(1, '[' + file.getName() + ']');
    }

    /** Saves the mesh last shown in 3D as a Wavefront OBJ file; a warning for a line without one. */
    public void exportObjFx() {
        if (!drawAttributes.is3D() || lastVertices == null || lastTriangles == null || lastTriangles.length == 0) {
            Util.reportWarning("""
                This line has no 3D surface to save.
                Please click on a 3D graph drawn as a surface, then try again.""");
            return;
        }
        final File file = MainPanel.getInstance().showFileChooserFx(true, "obj", "Wavefront OBJ");
        if (file != null) {
            try {
                writeObj(file);
            } catch (IOException e) {
                Util.reportError(e);
            }
        }
    }

    /** The vertices the triangles use (v lines), then the triangles (f lines, counting from 1). */
    void writeObj(final File file) throws IOException {
        final float[] v = lastVertices;
        final int[] t = lastTriangles, index = new int[v.length / 3];
        final StringBuilder vertices = new StringBuilder(), faces = new StringBuilder();
        int n = 0;
        for (int i = 0; i < t.length; i++) {
            if (index[t[i]] == 0) {
                index[t[i]] = ++n;
                vertices.append("v ").append(v[3 * t[i]]).append(' ').append(v[3 * t[i] + 1]).append(' ').append(v[3 * t[i] + 2]).append('\n');
            }
            faces.append(i % 3 == 0 ? "f " : " ").append(index[t[i]]).append(i % 3 == 2 ? "\n" : "");
        }
        Files.writeString(file.toPath(), vertices.append(faces));
    }
}
