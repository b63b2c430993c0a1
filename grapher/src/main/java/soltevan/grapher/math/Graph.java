/*
 * Turns one equation line into geometry: draw fixes the sheet's range, then samples an explicit,
 * parametric or polar curve, or runs marching squares for an implicit 2D relation. In 3D it
 * evaluates a grid surface or runs marching tetrahedra, and tables are drawn straight from their
 * rows. Each path writes its rows into drawAttributes.coords and hands the points to the 2D chart
 * on the FX thread, or to Axis3D nodes by slot. The vars map, the failure count, the error and the
 * range box are per-draw state that draw sets before any helper reads them. The last points and
 * triangles are kept so drawIntersectionLines and OBJ export can run after a draw.
 */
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

import soltevan.calculator.gui.EquationPanel;
import soltevan.calculator.math.BigMath;
import soltevan.calculator.math.CancelException;
import soltevan.calculator.math.Evaluator;
import soltevan.calculator.math.Function;
import soltevan.calculator.math.MathExpression;
import soltevan.calculator.util.Util;
import soltevan.grapher.gui.MainPanel;
import soltevan.grapher.gui.TablePanel;
import soltevan.grapher.math.DrawAttributes.EqualType;
import soltevan.grapher.math.DrawAttributes.GraphType;
import soltevan.grapher.math.DrawAttributes.Style;
import soltevan.grapher.util.Util3D;

/**
 * One line of the equation list with what it draws.
 */
public class Graph extends Function {
    /**
     * Settings of the line; a draw also replaces its coords with the rows it computed.
     */
    public DrawAttributes drawAttributes;
    /**
     * Rows of {x, y, z} where another graph crosses this one, z being 0 in 2D.
     */
    public ArrayList<Number[]> intersectionPoints = new ArrayList<>();
    protected Axis sheet;

    public Graph(final Axis sheet, final EquationPanel eqPanel, final DrawAttributes drawAttributes) {
        super(eqPanel);
        this.sheet = sheet;
        this.drawAttributes = drawAttributes;
        // Both lists must exist, because draws, table edits and clone use them without checking
        // for null.
        if (drawAttributes.coords == null) {
            drawAttributes.coords = new ArrayList<>();
        }
        if (drawAttributes.labels == null) {
            drawAttributes.labels = new ArrayList<>();
        }
    }

    /**
     * Slots 0 t, 1 s, 2 r, 3 θ, 4 cylindrical z or φ, 5 x, 6 y, 7 z, 8 w; unset slots stay null.
     */
    public static Number[] newRow() {
        return new Number[9];
    }

    /** So a row added to any kind of table shows a point. */
    public static Number[] newRowZeros() {
        final Number[] row = newRow();
        Arrays.fill(row, Evaluator.getInstance().getMath().zero());
        return row;
    }

    private static Number[] row(final double... xyz) {
        final Number[] row = newRow();
        for (int c = 0; c < xyz.length; c++) {
            // Only x, y (and z) are set, so tablePoint reads these rows as Cartesian points.
            row[5 + c] = xyz[c];
        }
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

    /** A blank line follows the sheet; one that does not parse turns None on Enter only. */
    public boolean updateType(final boolean enter) {
        final GraphType old = drawAttributes.type;
        // A line that already graphs keeps its own dimension; anything else takes the sheet's.
        final GraphType sheetType = drawAttributes.isGraph() ? old
                : MainPanel.getInstance().is3D() ? GraphType.Graph3D : GraphType.Graph2D;
        final MathExpression eq = getEquation(1);
        GraphType type = GraphType.None;
        // Tables, parametric graphs and blank lines take the sheet's type without looking at the
        // equation.
        if (drawAttributes.isTable() || drawAttributes.isGraph() && drawAttributes.isParametric()
                || eq == null && getText(1).isBlank()) {
            type = sheetType;
        } else if (eq == null || eq.isComment() || eq.isFunction()) {
            // While typing, an unparsable line keeps its type so it does not flicker; on Enter, or
            // for a comment or function, it becomes None.
            type = eq == null && !enter ? old : GraphType.None;
        } else if (eq.getDefinedName() != null && eq.getNames().isEmpty()) {
            type = GraphType.Variable;
            fitSlider(eq);
        } else if (eq.getNames().stream().anyMatch(MathExpression.GRAPH_VARIABLES::contains)) {
            type = sheetType;
        }
        // False tells the caller nothing changed, so it can skip redrawing.
        if (type == old) {
            return false;
        }
        drawAttributes.setType(type);
        // A 2D line left on a non-Line style, or a non-2D line left on Line, gets its type's
        // default style; Points is kept either way.
        if (drawAttributes.is2D() != (drawAttributes.style == Style.Line) && !drawAttributes.isDrawPoints()) {
            drawAttributes.style = drawAttributes.is2D() ? Style.Line : Style.Surface;
        }
        return true;
    }

    private void fitSlider(final MathExpression eq) {
        // A failed evaluation, or min and max texts that do not parse as numbers, lands in the
        // catch and leaves the range as it is.
        try {
            final double v = eq.evaluate(MathExpression.RIGHT, Map.of()).doubleValue();
            if (v < Double.parseDouble(drawAttributes.sliderMinValue) || v > Double.parseDouble(drawAttributes.sliderMaxValue)) {
                // The range becomes plus or minus the next power of ten above |v|: for v = 37,
                // log10(38) ≈ 1.58 rounds up to 2, giving −100 to 100.
                final String m = BigDecimal.TEN.pow((int) Math.ceil(Math.log10(Math.abs(v) + 1))).toPlainString();
                drawAttributes.sliderMinValue = "-" + m;
                drawAttributes.sliderMaxValue = m;
                MainPanel.getInstance().updateEqPanel(eqPanel);
            }
        } catch (RuntimeException e) {
            // not a number yet
        }
    }

    public boolean isDrawable() {
        // A table needs at least one row; otherwise one equation, or 2 or 3 for a 2D or 3D
        // parametric line, must parse and not be a comment.
        return drawAttributes.isGraph() && drawAttributes.enabled && (drawAttributes.isTable() ? !drawAttributes.coords.isEmpty()
                : IntStream.rangeClosed(1, !drawAttributes.isParametric() ? 1 : drawAttributes.is3D() ? 3 : 2).allMatch(i -> getEquation(i) != null && !getEquation(i).isComment()));
    }

    /** Computes this graph off the FX thread over the sheet's range and hands it to the window. */
    public void draw() {
        // Runs first, so a stale intersection or inequality region is dropped before the graph
        // itself is redrawn.
        clearExtras(false);
        if (!isDrawable()) {
            clear();
            return;
        }
        // A 2D line uses the one 2D axis's range; a 3D line uses its own sheet's.
        final AxisAttributes axis = (drawAttributes.is2D() ? Axis2D.instance : sheet).getAxisAttributes();
        box = new double[][]{Arrays.stream(axis.from).mapToDouble(BigDecimal::doubleValue).toArray(),
                Arrays.stream(axis.to).mapToDouble(BigDecimal::doubleValue).toArray()};
        vars.clear();
        error = null;
        // 2D counts failures so a line with no value anywhere stops after 50 tries; 3D never stops
        // early and reports the error after the whole grid instead.
        failures = drawAttributes.is2D() ? 0 : -1;
        if (drawAttributes.is3D()) {
            draw3D();
        } else if (drawAttributes.isTable()) {
            drawTable();
        } else {
            draw2D();
        }
    }

    private final Map<String, Number> vars = new HashMap<>();
    /** Failures before a first value (2D gives up after 50); -1 once found or not counted. */
    private int failures;
    private RuntimeException error;
    /** The sheet's range: from, then to. */
    private double[][] box;

    private double value(final MathExpression eq, final int side) {
        // Lets a cancelled draw stop between evaluations.
        BigMath.checkCancel();
        try {
            final double v = eq.evaluate(side, vars).doubleValue();
            // One success switches the count off for the rest of the draw, so later gaps such as
            // log x for x < 0 just yield NaN.
            failures = -1;
            return v;
        } catch (CancelException e) {
            throw e;
        } catch (RuntimeException e) {
            // The 51st failure before any value rethrows; earlier ones keep the last error and
            // return NaN.
            if (failures >= 0 && ++failures > 50) {
                throw e;
            }
            error = e;
            return Double.NaN;
        }
    }

    /** Left minus right side at (x, y[, z]), with r and θ in 2D or polar, φ if spherical. */
    private double side(final double... p) {
        // Cleared so a name from an earlier call, like t, cannot leak into this point.
        vars.clear();
        double r = Math.hypot(p[0], p[1]);
        for (int c = 0; c < p.length; c++) {
            vars.put("xyz".substring(c, c + 1), p[c]);
        }
        if (drawAttributes.isSpherical()) {
            // φ is measured from the z axis: at (1, 1, √2), the planar r is √2, φ = atan2(√2, √2)
            // = π/4, and r becomes 2.
            vars.put("φ", Math.atan2(r, p[2]));
            r = Math.hypot(r, p[2]);
        }
        if (p.length == 2 || drawAttributes.isPolar()) {
            vars.put("r", r);
            vars.put("θ", Math.atan2(p[1], p[0]));
        }
        final MathExpression eq = getEquation(1);
        // An expression without a relation is taken as equal to zero.
        return value(eq, MathExpression.LEFT) - (eq.getRelation() == null ? 0 : value(eq, MathExpression.RIGHT));
    }

    private static double param(final String text) {
        // Evaluates a range text such as "2π" to its number.
        return Evaluator.getInstance().evaluate(text).doubleValue();
    }

    protected void show2D(final double[] xy) {
        // Kept for drawIntersectionLines, which walks the same pairs or polyline.
        lastXY = xy;
        final DrawAttributes att = drawAttributes;
        // colours along the points' own extent, as MyAreaChart's gradient spans its line
        final int dir = att.colorDirection == DrawAttributes.ColorDirection.X ? 0 : 1;
        // The colour range spans the points' own minimum and maximum; if all are equal, the 0/0
        // gives NaN, which getColor maps to the first colour.
        final DoubleSummaryStatistics range = IntStream.range(0, xy.length / 2).mapToDouble(i -> xy[2 * i + dir]).summaryStatistics();
        showSeries(series, att, IntStream.range(0, xy.length / 2).mapToObj(i -> item(xy[2 * i], xy[2 * i + 1], !att.isDrawPoints() ? null
                : "-fx-background-color: " + Util3D.toColorCss(pointColors != null && pointColors[i] != null ? pointColors[i]
                : att.getColor((xy[2 * i + dir] - range.getMin()) / (range.getMax() - range.getMin())))
                + "; -fx-background-radius: 1000; -fx-padding: 0; -fx-background-insets: 0")).toList());
    }

    private static XYChart.Data<Number, Number> item(final double x, final double y, final String style) {
        final XYChart.Data<Number, Number> item = new XYChart.Data<>(x, y);
        if (style != null) {
            final Region dot = new Region();
            dot.setStyle(style);
            item.setNode(dot);
        }
        return item;
    }

    /** null data takes the series off. */
    private static void showSeries(final XYChart.Series<Number, Number> series, final DrawAttributes att,
                                   final List<XYChart.Data<Number, Number>> data) {
        // The chart may only be changed on the FX thread, so even removal is queued there.
        Platform.runLater(() -> {
            final MyAreaChart<Number, Number> chart = MainPanel.getInstance().getGraph2D();
            if (data == null) {
                chart.getData().remove(series);
                GraphManager.getInstance().seriesToGraphMap.remove(series);
                return;
            }
            // Only points mode gives its items nodes; the chart's own symbols would sit unplaced.
            chart.setCreateSymbols(false);
            // The map tells the chart which settings, and so which colour and fill, belong to this
            // series.
            GraphManager.getInstance().seriesToGraphMap.put(series, att);
            if (!chart.getData().contains(series)) {
                chart.getData().add(series);
            }
            // setAll replaces all items at once, so the chart never shows a mix of old and new
            // points.
            series.getData().setAll(data);
            Axis2D.instance.drawBackground();
        });
    }

    protected double[] lastXY;

    /**
     * Samples per curve, and cells per side of the implicit 2D grid.
     */
    private static final int SAMPLES = 1000, GRID = 200;
    private final XYChart.Series<Number, Number> series = new XYChart.Series<>();

    /** Fills the row at parameter p; its point. */
    private interface Curve {
        double[] at(double p, Number[] row);
    }

    /** An inequality solved for one variable is one polyline, which MyAreaChart shades. */
    private void draw2D() {
        final MathExpression eq = getEquation(1);
        final String relation = eq.getRelation();
        final ArrayList<Number[]> rows = new ArrayList<>();
        final DoubleStream.Builder out = DoubleStream.builder();
        pointColors = null;
        // Reset each draw; only an explicit inequality below sets it again.
        drawAttributes.equalType = EqualType.EqualTo;
        if (drawAttributes.isParametric()) {
            final MathExpression eqY = getEquation(2);
            // t runs over the first parametric range; equation 1 gives x and equation 2 gives y.
            curve((t, row) -> {
                vars.put("t", row[0] = t);
                row[5] = value(eq, fieldSide(eq));
                row[6] = value(eqY, fieldSide(eqY));
                return tablePoint(row);
            }, param(drawAttributes.paramFrom[0]), param(drawAttributes.paramTo[0]), false, rows, out);
        } else if (drawAttributes.isPolar() && valueSide(eq, "r", false) == fieldSide(eq)) {
            curve((t, row) -> {
                vars.put("θ", row[3] = t);
                row[2] = value(eq, fieldSide(eq));
                return tablePoint(row);
            }, 0, 2 * Math.PI, false, rows, out);
        } else {
            // Solving for y is tried first, then for x; if neither stands alone, the relation is
            // traced implicitly.
            int solved = 1, side = valueSide(eq, "y", false);
            if (side < 0) {
                solved = 0;
                side = valueSide(eq, "x", false);
            }
            if (side < 0) {
                traceImplicit(rows, out);
            } else {
                final boolean inequality = relation != null && !relation.equals("=");
                if (inequality) {
                    drawAttributes.equalVariableIndex = solved;
                    // For y < x², y is alone on the left, so the value side is RIGHT and the type
                    // is LessThan; for x² < y, it is GreaterThan.
                    drawAttributes.equalType = relation.startsWith("<") == (side == MathExpression.RIGHT) ? EqualType.LessThan : EqualType.GreaterThan;
                }
                final int v = solved, f = side;
                final String other = v == 1 ? "x" : "y";
                // The free variable runs across the box along the other axis, filling slot 5 or 6,
                // and the solved one fills the remaining slot.
                curve((p, row) -> {
                    vars.put(other, row[6 - v] = p);
                    row[5 + v] = value(eq, f);
                    return tablePoint(row);
                }, box[0][1 - v], box[1][1 - v], inequality, rows, out);
            }
        }
        // The rows replace the old list rather than editing it in place.
        drawAttributes.coords = rows;
        show2D(out.build().toArray());
    }

    /** A parametric or polar field is `x = …` or just the expression. */
    private static int fieldSide(final MathExpression eq) {
        return eq.getRelation() == null ? MathExpression.LEFT : MathExpression.RIGHT;
    }

    private void curve(final Curve curve, final double p0, final double p1, final boolean polyline,
                       final ArrayList<Number[]> rows, final DoubleStream.Builder out) {
        final boolean points = drawAttributes.isDrawPoints();
        final int n = points ? SAMPLES / 5 : SAMPLES;
        double[] prev = null;
        double prevP = 0;
        for (int i = 0; i <= n; i++) {
            final double p = p0 + (p1 - p0) * i / n;
            final Number[] row = newRow();
            final double[] q = curve.at(p, row);
            // An undefined point is left out and breaks the line, so no segment bridges the gap.
            if (!Double.isFinite(q[0]) || !Double.isFinite(q[1])) {
                prev = null;
                continue;
            }
            rows.add(row);
            if (points || polyline) {
                for (int k = 0; k < 2; k++) {
                    final double h = box[1][k] - box[0][k];
                    // An inequality's polyline is clamped to the view widened by its own size each
                    // way: for x from −10 to 10, into −30..30, so the shading still reaches past
                    // the edge.
                    out.add(polyline ? Math.max(box[0][k] - h, Math.min(box[1][k] + h, q[k])) : q[k]);
                }
            } else if (prev != null && joins(curve, (prevP + p) / 2, prev, q)) {
                // Lines go out as separate point pairs, one pair per segment.
                out.add(prev[0]).add(prev[1]).add(q[0]).add(q[1]);
            }
            prev = q;
            prevP = p;
        }
    }

    /** Not beyond one side of the widened view, nor a pole: a jump wider than the view, its middle outside. */
    private boolean joins(final Curve curve, final double mid, final double[] a, final double[] b) {
        double[] m = null;
        for (int k = 0; k < 2; k++) {
            final double h = box[1][k] - box[0][k], low = Math.min(a[k], b[k]), high = Math.max(a[k], b[k]);
            // Both ends beyond the same side of the view, widened by its size, are not drawn.
            if (high < box[0][k] - h || low > box[1][k] + h) {
                return false;
            } else if (high - low > h) {
                // The middle point is computed once and reused for the second axis.
                m = m == null ? curve.at(mid, newRow()) : m;
                if (!(low <= m[k] && m[k] <= high)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Marching squares. */
    private void traceImplicit(final ArrayList<Number[]> rows, final DoubleStream.Builder out) {
        final double[] gx = new double[GRID + 1], gy = new double[GRID + 1];
        final double[][] f = new double[GRID + 1][GRID + 1];
        for (int i = 0; i <= GRID; i++) {
            // 201 grid lines per axis, with both box edges included.
            gx[i] = box[0][0] + (box[1][0] - box[0][0]) * i / GRID;
            gy[i] = box[0][1] + (box[1][1] - box[0][1]) * i / GRID;
        }
        for (int k = 0; k < f.length * f.length; k++) {
            // Index k runs row by row: k / 201 selects x and k % 201 selects y.
            f[k / f.length][k % f.length] = side(gx[k / f.length], gy[k % f.length]);
        }
        // Room for up to four crossings, as x, y pairs in edge order: bottom, right, top, left.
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
                        // Linear interpolation of the sign change: a = −1 and b = 3 give t = 0.25,
                        // a quarter of the way from the lower corner.
                        final double t = a / (a - b);
                        final double[] p = corner[k0], q = corner[k1];
                        c[2 * n] = p[0] + t * (q[0] - p[0]);
                        c[2 * n + 1] = p[1] + t * (q[1] - p[1]);
                        n++;
                    }
                }
                // When there are four crossings, the pairs are (bottom, right) and (top, left) by
                // default, cutting off corners 1 and 3; the centre is sampled to decide.
                if (n == 4 && (side((gx[i] + gx[i + 1]) / 2, (gy[j] + gy[j + 1]) / 2) < 0) != (v[0] < 0)) {
                    // the centre joins corners 1 and 3: pair edges 3-0 with 0-1 and 1-2 with 2-3
                    final double[] d = c.clone();
                    System.arraycopy(d, 6, c, 2, 2);
                    System.arraycopy(d, 2, c, 6, 2);
                }
                // Two crossings make one segment; an odd count, possible when an edge is NaN,
                // drops its last point.
                for (int e = 0; e < n - n % 2; e++) {
                    rows.add(row(c[2 * e], c[2 * e + 1]));
                    // Points mode shows one dot per segment, while all crossings still go into the
                    // rows.
                    if (e % 2 == 0 || !drawAttributes.isDrawPoints()) {
                        out.add(c[2 * e]).add(c[2 * e + 1]);
                    }
                }
            }
        }
    }

    protected void show3DMesh(final float[] vertices, final int[] triangles) {
        lastVertices = vertices;
        lastTriangles = triangles;
        if (drawAttributes.isDrawPoints()) {
            // Points mode shows every vertex and keeps the unfiltered triangles.
            show3DPoints(1, IntStream.range(0, vertices.length).mapToDouble(i -> vertices[i]).toArray());
        } else {
            // Only triangles with all three vertices inside the box are kept, and lastTriangles
            // keeps that subset for export and intersections.
            lastTriangles = IntStream.range(0, triangles.length / 3).filter(i -> Arrays.stream(triangles, 3 * i, 3 * i + 3).allMatch(k -> inRange(vertices, k)))
                    .flatMap(i -> Arrays.stream(triangles, 3 * i, 3 * i + 3)).toArray();
            show3D(0, vertices, lastTriangles, List.of());
        }
    }

    protected float[] lastVertices;
    protected int[] lastTriangles;
    /** Bits of the slots shown by this draw. */
    private int shown3D;

    /** NaN is out too. */
    private boolean inRange(final float[] v, final int vertex) {
        // The margin is 1e-4 of the box's size: for a range of −5 to 5, a point may lie 0.001
        // beyond an edge.
        return IntStream.range(0, 3).allMatch(c -> v[3 * vertex + c] >= box[0][c] - (box[1][c] - box[0][c]) * 1e-4
                && v[3 * vertex + c] <= box[1][c] + (box[1][c] - box[0][c]) * 1e-4);
    }

    /** Points (slot 1) or segments (2) inside the axes. */
    protected void show3DPoints(final int slot, final double[] points) {
        final Color[] colors = pointColors != null && pointColors.length == points.length / 3 ? pointColors : null;
        final ArrayList<Color> kept = new ArrayList<>();
        final float[] p = new float[points.length];
        int n = 0;
        // Steps one point or one segment of two points at a time; a rejected item is overwritten
        // by the next, since n does not advance.
        for (int i = 0; i < points.length / 3; i += slot) {
            for (int k = 0; k < 3 * slot; k++) {
                p[n + k] = (float) points[3 * i + k];
            }
            // A segment is kept only if both of its ends lie in range.
            if (inRange(p, n / 3) && inRange(p, n / 3 + slot - 1)) {
                n += 3 * slot;
                for (int k = 0; colors != null && k < slot; k++) {
                    kept.add(colors[i + k]);
                }
            }
        }
        show3D(slot, Arrays.copyOf(p, n), null, kept);
    }

    /** One texture pixel a point for colors, else a gradient strip; planes, points and lines are flat. */
    private void show3D(final int slot, final float[] p, final int[] triangles, final List<Color> colors) {
        // draw3D removes the node of every slot whose bit this draw did not set.
        shown3D |= 1 << slot;
        final boolean each = !colors.isEmpty(), gradient = !each && !drawAttributes.isColorSingle();
        // With per-point colours, the texture is a near-square of one pixel per point, n = 10
        // giving width 4 and 3 rows; otherwise it is a 256-pixel strip.
        final int n = p.length / 3, d = drawAttributes.colorDirection.ordinal(), w = each ? (int) Math.ceil(Math.sqrt(n)) : 256;
        final DoubleSummaryStatistics range = IntStream.range(0, n).filter(i -> inRange(p, i)).mapToDouble(i -> p[3 * i + d]).summaryStatistics();
        final float min = (float) range.getMin(), max = (float) range.getMax();
        final float[] uv = new float[2 * n];
        for (int i = 0; i < n && (each || gradient); i++) {
            final float u = (p[3 * i + d] - min) / (max - min);
            // In a strip, u is the point's place along the colour axis among the in-range points,
            // clamped to 0..1, with NaN mapped to 0; each point's pixel is sampled at its centre,
            // so point 5 of 10 gets (1.5/4, 1.5/3).
            uv[2 * i] = each ? (i % w + 0.5f) / w : u >= 0 && u <= 1 ? u : u > 1 ? 1 : 0;
            uv[2 * i + 1] = each ? (i / w + 0.5f) / ((n + w - 1) / w) : 0.5f;
        }
        // Gradient pixel x shows the colour at x/255, covering 0 to 1.
        final List<Color> pixels = gradient ? IntStream.range(0, w).mapToObj(x -> drawAttributes.getColor(x / 255.0)).toList() : colors;
        final PhongMaterial material = new PhongMaterial(drawAttributes.getColorFrom(true));
        if (!pixels.isEmpty()) {
            final WritableImage image = new WritableImage(w, (pixels.size() + w - 1) / w);
            for (int i = 0; i < pixels.size(); i++) {
                image.getPixelWriter().setColor(i % w, i / w, pixels.get(i));
            }
            // White diffuse makes the texture's colours show as they are.
            material.setDiffuseColor(Color.WHITE);
            material.setDiffuseMap(image);
        }
        final float[] scene = Axis3D.instance.toScene(p);
        // Only surfaces are lit; planes show as an unlit wireframe, and points and lines as unlit
        // fills.
        final boolean lit = slot == 0 && !drawAttributes.isDrawPlanes();
        final Axis3D.Mesh mesh = slot == 0 ? new Axis3D.Mesh(scene, uv, triangles) : slot == 1
                ? Axis3D.points(scene, uv, 1 + drawAttributes.thickness / 2) : Axis3D.lines(scene, uv, drawAttributes.thickness / 2);
        // An empty mesh takes the slot's node off.
        Axis3D.instance.setGraphNode(this, slot, mesh.triangles().length == 0 ? null
                : Axis3D.meshView(mesh, material, lit, lit || slot > 0 ? DrawMode.FILL : DrawMode.LINE), !lit);
    }

    private void draw3D() {
        // Cleared so an implicit surface's vertices from an earlier draw are not exported or
        // intersected.
        shown3D = 0;
        lastVertices = null;
        if (drawAttributes.isTable()) {
            drawTable();
        } else if (!drawSurface3D()) {
            drawImplicit3D();
        }
        // Slots this draw did not show lose their nodes, so switching from points to surface drops
        // the points.
        for (int slot = 0; slot < 3; slot++) {
            if ((shown3D & 1 << slot) == 0) {
                Axis3D.instance.setGraphNode(this, slot, null, false);
            }
        }
    }

    /** The side giving name (alone on the other side, of = only if equal, or a plain expression); -1 if none. */
    private static int valueSide(final MathExpression e, final String name, final boolean equal) {
        if (e == null || e.getRelation() == null) {
            // A bare expression counts as its left side for any name.
            return e == null ? -1 : MathExpression.LEFT;
        }
        for (int side = 0; side < 2; side++) {
            // For z = x·y, z stands alone on the left, so the right side is returned; for z = z +
            // x, the right side also uses z, so -1.
            if ((!equal || "=".equals(e.getRelation())) && e.isName(side, name) && !e.uses(1 - side, name)) {
                return 1 - side;
            }
        }
        return -1;
    }

    /** False for an equation that gives no surface on a grid. */
    private boolean drawSurface3D() {
        // Surface style uses a 50-cell grid; other styles use 25.
        final int grid = drawAttributes.isDrawSurface() ? 50 : 25, polar = drawAttributes.isSpherical() ? 2 : drawAttributes.isCylindrical() ? 1 : 0;
        final boolean parametric = drawAttributes.isParametric();
        final MathExpression[] eq = {getEquation(1), getEquation(2), getEquation(3)};
        final int[] sides = new int[3];
        // the variables by row slot: those of u, v and the value
        final String names = "tsrθ" + (polar == 1 ? "z" : "φ") + "xyz";
        // Slots of the two grid variables and of the first value; x, y, z are found from them by
        // tablePoint.
        int slotU = 0, slotV = 1, slot = 5;
        double[] range = new double[4];
        if (parametric) {
            for (int i = 0; i < 4; i++) {
                // Ranges in order: t from, t to, s from, s to.
                range[i] = param((i % 2 == 0 ? drawAttributes.paramFrom : drawAttributes.paramTo)[i / 2]);
            }
        } else if (polar > 0) {
            // θ runs over one turn, then z over the box for cylindrical or φ from 0 to π for
            // spherical; r is the value.
            slotU = 3;
            slotV = 4;
            slot = 2;
            range = new double[]{0, 2 * Math.PI, polar == 1 ? box[0][2] : 0, polar == 1 ? box[1][2] : Math.PI};
        } else {
            // Tries z, then y, as the variable solved alone; x is taken unchecked and tested by
            // the loop below. A bare expression gives z.
            for (slot = 7; slot > 5 && valueSide(eq[0], names.substring(slot, slot + 1), true) < 0; slot--) {
            }
            // The grid variables are the two axes that are not the value.
            slotU = slot == 5 ? 6 : 5;
            slotV = slot == 7 ? 6 : 7;
            range = new double[]{box[0][slotU - 5], box[1][slotU - 5], box[0][slotV - 5], box[1][slotV - 5]};
        }
        for (int c = 0; c < (parametric ? 3 : 1); c++) {
            // A parametric field left blank or not valid draws nothing.
            if ((sides[c] = valueSide(eq[c], names.substring(slot + c, slot + c + 1), true)) < 0) {
                // False lets draw3D fall back to an implicit surface; a parametric line returns
                // true and draws nothing.
                return parametric;
            }
        }
        final String u = names.substring(slotU, slotU + 1), v = names.substring(slotV, slotV + 1);
        final float[] vertices = new float[(grid + 1) * (grid + 1) * 3];
        final ArrayList<Number[]> coords = new ArrayList<>();
        for (int k = 0; k < vertices.length; k += 3) {
            final Number[] row = newRow();
            // Vertex k / 3 sits at row k / 3 / 51 and column k / 3 % 51 of a 50-cell grid: vertex
            // 52 is at (1, 1).
            vars.put(u, row[slotU] = range[0] + (range[1] - range[0]) * (k / 3 / (grid + 1)) / grid);
            vars.put(v, row[slotV] = range[2] + (range[3] - range[2]) * (k / 3 % (grid + 1)) / grid);
            for (int c = 0; c < (parametric ? 3 : 1); c++) {
                row[slot + c] = value(eq[c], sides[c]);
            }
            final double[] p = tablePoint(row);
            for (int c = 0; c < 3; c++) {
                vertices[k + c] = (float) p[c];
            }
            // Undefined points still take a vertex slot so triangle indices stay valid, but they
            // get no row, and inRange drops their triangles.
            if (Double.isFinite(p[0] + p[1] + p[2])) {
                coords.add(row);
            }
        }
        if (coords.isEmpty() && error != null) {
            // Only when nothing at all had a value; the last error explains why.
            throw error;
        }
        final int[] triangles = new int[grid * grid * 6], corners = {0, grid + 1, 1, 1, grid + 1, grid + 2};
        for (int t = 0; t < triangles.length; t++) {
            // Cell c starts at vertex c + c / grid, skipping each row's last vertex: with grid 50,
            // cell 50 gives triangles 51, 102, 52 and 52, 102, 103.
            triangles[t] = t / 6 + t / 6 / grid + corners[t % 6];
        }
        drawAttributes.coords = coords;
        show3DMesh(vertices, triangles);
        return true;
    }

    /** Grid points a side: 32 cells in the box and a layer outside. */
    private static final int N = 35;
    /** A cube's six tetrahedra around its diagonal 0-6. */
    private static final int[] TETRAHEDRA = {0, 6, 1, 2, 0, 6, 2, 3, 0, 6, 3, 7, 0, 6, 7, 4, 0, 6, 4, 5, 0, 6, 5, 1};
    /** Axis3D owner of the inequality region (slot 0) and intersection lines (1). */
    private final Object extras3D = new Object();
    private final XYChart.Series<Number, Number> intersectionSeries = new XYChart.Series<>();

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

    private void drawImplicit3D() {
        final Point3D[] grid = new Point3D[N * N * N];
        final double[] g = new double[grid.length], h = new double[g.length];
        // Flips the region's sign for >, so the region is always where h is negative.
        final double sign = getEquation(1).getRelation().startsWith(">") ? -1 : 1;
        for (int i = 0; i < g.length; i++) {
            final int[] cell = {i / N / N, i / N % N, i % N};
            final double[] p = new double[3];
            for (int a = 0; a < 3; a++) {
                // 32 steps span the box: cell 0 lies one step outside the low edge, cell 1 on it,
                // cell 33 on the high edge and cell 34 outside.
                final double step = (box[1][a] - box[0][a]) / (N - 3);
                p[a] = box[0][a] - step + cell[a] * step;
            }
            grid[i] = new Point3D(p[0], p[1], p[2]);
            // Outside the box (layer 0) no surface. The region's walls: the outer layer so high that
            // they fall on the box, and the inside left out but for the box's own layer.
            final int layer = Arrays.stream(cell).map(a -> Math.min(a, N - 1 - a)).min().getAsInt();
            g[i] = layer == 0 ? Double.NaN : side(p);
            h[i] = layer == 0 ? Double.MAX_VALUE : layer == 1 ? sign * g[i] : Double.NaN;
        }
        // NaN in the outer layer skips every tetrahedron touching it, so the surface stops at the
        // box.
        final Marcher marcher = new Marcher(grid, g);
        final float[] v = marcher.vertices.toArray(null);
        final ArrayList<Number[]> rows = new ArrayList<>();
        for (int i = 0; i < v.length; i += 3) {
            // Rounded through float text, so table rows show 2.825 rather than its float's long
            // expansion.
            rows.add(row(decimal(v[i]), decimal(v[i + 1]), decimal(v[i + 2])));
        }
        drawAttributes.coords = rows;
        show3DMesh(v, marcher.triangles.toArray(null));
        if (isInequality3D()) {
            // A second march on h draws the half-transparent walls where the inequality holds on
            // the box's faces.
            final Marcher region = new Marcher(grid, h);
            final float[] w = region.vertices.toArray(null);
            final Axis3D.Mesh mesh = new Axis3D.Mesh(Axis3D.instance.toScene(w), new float[w.length / 3 * 2], region.triangles.toArray(null));
            Axis3D.instance.setGraphNode(extras3D, 0, Axis3D.meshView(mesh,
                    new PhongMaterial(drawAttributes.getColorFrom().deriveColor(0, 1, 1, 0.5)), true, DrawMode.FILL), false);
        }
    }

    /** Marching tetrahedra on the grid (index (i * N + j) * N + k), triangles facing the positive side. */
    private static final class Marcher {
        final ObservableFloatArray vertices = FXCollections.observableFloatArray();
        final ObservableIntegerArray triangles = FXCollections.observableIntegerArray();
        private final Map<Long, Integer> edges = new HashMap<>();
        private final Point3D[] grid;
        private final double[] g;

        /** Cubes that wrap round the rows lie in the outer layer, all NaN or positive: they add nothing. */
        Marcher(final Point3D[] grid, final double[] g) {
            this.grid = grid;
            this.g = g;
            final int[] corner = {0, N * N, N * N + N, N, 1, N * N + 1, N * N + N + 1, N + 1}, s = new int[4];
            // Each base is a cube's lowest corner; it stops once the opposite corner would pass
            // the array's end.
            for (int base = 0; base + corner[6] < g.length; base++) {
                BigMath.checkCancel();
                for (int q = 0; q < 24; q += 4) {
                    // positive corners first, the others from the end
                    int positive = 0, negative = 3;
                    boolean nan = false;
                    for (int c = 0; c < 4; c++) {
                        final int index = base + corner[TETRAHEDRA[q + c]];
                        nan |= Double.isNaN(g[index]);
                        // Zero counts as not positive; positives fill s from the front and the
                        // rest from the back.
                        s[g[index] > 0 ? positive++ : negative--] = index;
                    }
                    // Any NaN corner, or all four on one side, gives no surface.
                    if (nan || positive % 4 == 0) {
                        continue;
                    }
                    if (positive == 2) {
                        // Two against two cut four edges: a quad split into two triangles that
                        // share a diagonal.
                        final int a = vertex(s[0], s[2]), c = vertex(s[1], s[3]);
                        triangle(a, vertex(s[0], s[3]), c, s);
                        triangle(a, c, vertex(s[1], s[2]), s);
                    } else {
                        // One positive corner, or one non-positive among three, is cut off by a
                        // single triangle on its three edges.
                        final int odd = positive == 1 ? 0 : 3;
                        triangle(vertex(s[odd], s[(odd + 1) % 4]), vertex(s[odd], s[(odd + 2) % 4]), vertex(s[odd], s[(odd + 3) % 4]), s);
                    }
                }
            }
        }

        private Point3D vertex(final int v) {
            return new Point3D(vertices.get(3 * v), vertices.get(3 * v + 1), vertices.get(3 * v + 2));
        }

        /** One vertex for all the triangles at the edge a-b. */
        private int vertex(final int a, final int b) {
            // The key depends only on the unordered pair, and the interpolated point is the same
            // from either end, so neighbouring tetrahedra share the vertex.
            return edges.computeIfAbsent((long) Math.min(a, b) * g.length + Math.max(a, b), key -> {
                final Point3D p = grid[a].add(grid[b].subtract(grid[a]).multiply(g[a] / (g[a] - g[b])));
                vertices.addAll((float) p.getX(), (float) p.getY(), (float) p.getZ());
                return vertices.size() / 3 - 1;
            });
        }

        /** Adds the triangle with its normal towards the positive corner s[0], from s[3]. */
        private void triangle(final int a, final int b, final int c, final int[] s) {
            final Point3D o = vertex(a);
            // The normal is flipped when it faces away from the direction s[3] to s[0], which
            // always runs from a non-positive corner to a positive one.
            final boolean flip = vertex(b).subtract(o).crossProduct(vertex(c).subtract(o)).dotProduct(grid[s[0]].subtract(grid[s[3]])) < 0;
            triangles.addAll(a, flip ? c : b, flip ? b : c);
        }
    }

    /** Where another graph's left minus right changes sign along this one's segments or triangle edges. */
    public void drawIntersectionLines() {
        final boolean is3D = drawAttributes.is3D();
        final int dim = is3D ? 3 : 2;
        final float[] v = lastVertices;
        final double[] xy = lastXY;
        // Points come from the last draw: mesh vertices in 3D, rounded like the table rows, or the
        // chart's x, y list in 2D.
        final double[][] p = new double[is3D ? v == null ? 0 : v.length / 3 : xy == null ? 0 : xy.length / 2][dim];
        for (int i = 0; i < p.length * dim; i++) {
            p[i / dim][i % dim] = is3D ? decimal(v[i]) : xy[i];
        }
        // 2D: point pairs, or one polyline for an inequality
        final int next = is3D ? 3 : drawAttributes.equalType == EqualType.EqualTo ? 2 : 1;
        // In 2D the points are their own index list, walked in pairs or as one polyline.
        final int[] t = is3D && p.length > 0 ? lastTriangles : IntStream.range(0, p.length).toArray();
        final ArrayList<double[]> points = new ArrayList<>();
        final ObservableFloatArray lines = FXCollections.observableFloatArray();
        for (EquationPanel panel : new ArrayList<>(GraphManager.getInstance().getEqPanels())) {
            final Graph other = GraphManager.getInstance().get(panel);
            // Only other drawable relations of the same dimension are intersected.
            if (other == this || other.drawAttributes.type != drawAttributes.type || !other.isDrawable() || !other.isRelation()) {
                continue;
            }
            // Neither gives up where it has no value.
            failures = other.failures = -1;
            // The other graph's left minus right at each of this graph's points.
            final double[] g = Arrays.stream(p).mapToDouble(other::side).toArray();
            // Each edge's crossing is found once, though two triangles share it.
            final Map<Long, double[]> found = new HashMap<>();
            // Each step is one triangle or one segment.
            for (int i = 0; i + dim <= t.length; i += next) {
                BigMath.checkCancel();
                double[] first = null;
                for (int e = 0; e < (is3D ? 3 : 1); e++) {
                    final int a = t[i + e], b = t[i + (e + 1) % dim];
                    // The key takes the unordered index pair, so an edge shared by two triangles
                    // gives the same crossing.
                    final double[] q = found.computeIfAbsent((long) Math.min(a, b) * p.length + Math.max(a, b), key -> {
                        final double[] c = crossing(other, p[a], p[b], g[a], g[b]);
                        if (c != null) {
                            points.add(c);
                        }
                        return c;
                    });
                    // The second crossing on a triangle joins the first, forming one segment of
                    // the 3D line.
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
        // Copied as {x, y, z} rows, with z 0 in 2D.
        intersectionPoints = new ArrayList<>(points.stream().map(q -> new Number[]{q[0], q[1], is3D ? q[2] : 0}).toList());
        final float[] scene = Axis3D.instance.toScene(lines.toArray(null));
        // In 2D no points reach the line list, so the empty array takes the 3D node off.
        Axis3D.instance.setGraphNode(extras3D, 1, scene.length == 0 ? null : Axis3D.meshView(Axis3D.lines(scene,
                new float[scene.length / 3 * 2], 1 + drawAttributes.thickness), new PhongMaterial(Color.BLACK), false, DrawMode.FILL), true);
        final DrawAttributes dots = new DrawAttributes();
        dots.style = Style.Points;
        dots.thickness = drawAttributes.thickness + 6;
        // Two backgrounds inset by 2 pixels: a black ring around a dot in the graph's colour.
        final String style = "-fx-background-color: black, " + Util3D.toColorCss(drawAttributes.getColorFrom()) + "; -fx-background-insets: 0, 2; -fx-background-radius: 9";
        // A 3D graph's intersections are lines only, so the 2D dot series is removed.
        showSeries(intersectionSeries, dots, is3D ? null : points.stream().map(q -> item(q[0], q[1], style)).toList());
    }

    /** Null for no sign change or a pole; refined onto both graphs unless this one is polar (r may be negative). */
    private double[] crossing(final Graph other, final double[] a, final double[] b, final double va, final double vb) {
        // Zero counts as not positive, so 0 to 1 is a sign change but 0 to −1 is not.
        if (Double.isNaN(va) || Double.isNaN(vb) || va > 0 == vb > 0) {
            return null;
        }
        final double[] p = new double[a.length];
        double length = 0;
        for (int c = 0; c < p.length; c++) {
            // Linear estimate of the zero: va = −1 and vb = 3 put it a quarter of the way from a
            // to b.
            p[c] = a[c] + va / (va - vb) * (b[c] - a[c]);
            // The edge's largest per-axis extent sets how far refinement may move the point.
            length = Math.max(length, Math.abs(b[c] - a[c]));
        }
        // Without refinement, a point is kept only if the other graph's value there is no larger
        // than the mean of the two end values; a pole's jump fails this.
        return isRelation() && !drawAttributes.isPolar() ? refine(p, other, 2 * length)
                : Math.abs(other.side(p)) <= (Math.abs(va) + Math.abs(vb)) / 2 ? p : null;
    }

    /** Newton steps (in 3D the shortest) onto both graphs; null if they do not settle within maxMove. */
    private double[] refine(final double[] p, final Graph other, final double maxMove) {
        final double[] q = p.clone(), f = new double[2];
        final double[][] d = new double[2][p.length];
        double move = maxMove;
        // At most 8 steps, ending early once the last move is below 1e-9 of the allowed distance.
        for (int iteration = 0; iteration < 8 && move > 1e-9 * maxMove; iteration++) {
            for (int e = 0; e < 2; e++) {
                final Graph graph = e == 0 ? this : other;
                f[e] = graph.side(q);
                for (int k = 0; k < q.length; k++) {
                    // Forward difference with a step relative to the coordinate, never below 1e-7.
                    final double x = q[k], h = 1e-7 * (1 + Math.abs(x));
                    q[k] = x + h;
                    d[e][k] = (graph.side(q) - f[e]) / h;
                    q[k] = x;
                }
            }
            // Entries of the 2×2 Gram matrix of the two gradients.
            double a = 0, b = 0, c = 0;
            for (int k = 0; k < q.length; k++) {
                a += d[0][k] * d[0][k];
                b += d[0][k] * d[1][k];
                c += d[1][k] * d[1][k];
            }
            // Solving the Gram system gives the smallest step, a mix of both gradients, that
            // zeroes both linearised values; in 2D it is the plain Newton step.
            final double det = a * c - b * b, u = (c * f[0] - b * f[1]) / det, w = (a * f[1] - b * f[0]) / det;
            // Near-parallel, zero or NaN gradients, such as curves touching without crossing, give
            // no point.
            if (!(det > 1e-9 * a * c)) {
                return null;
            }
            move = 0;
            for (int k = 0; k < q.length; k++) {
                final double step = u * d[0][k] + w * d[1][k];
                q[k] -= step;
                move = Math.max(move, Math.abs(step));
                // A point drifting more than maxMove from the start in any coordinate is rejected
                // as another crossing.
                if (!(Math.abs(q[k] - p[k]) <= maxMove)) {
                    return null;
                }
            }
        }
        return move > 1e-9 * maxMove ? null : q;
    }

    /** Removes the intersections unless drawn after this draw, and the region unless redrawn. */
    private void clearExtras(final boolean all) {
        // Intersections stay when they are enabled and the graph can draw, because
        // drawIntersectionLines then replaces them.
        if (all || !drawAttributes.isDrawIntersection() || !isDrawable()) {
            intersectionPoints = new ArrayList<>();
            Axis3D.instance.setGraphNode(extras3D, 1, null, false);
            showSeries(intersectionSeries, null, null);
        }
        // The region is kept only while the line is still a 3D inequality, since drawImplicit3D
        // replaces it.
        if (all || !isInequality3D()) {
            Axis3D.instance.setGraphNode(extras3D, 0, null, false);
        }
    }

    /** A 4D or colour index table's colours of the points shown; null for the graph's own. */
    protected Color[] pointColors;
    private Thread liveTableThread;

    private void drawTable() {
        // A live table starts its polling thread on the first draw, and again if the thread has
        // ended.
        if (drawAttributes.isLiveTable() && !isLiveTableThreadRunning()) startLiveTableThread();
        final int dim = drawAttributes.is3D() ? 3 : 2;
        final boolean points = drawAttributes.isDrawPoints();
        // Iterates a copy of the list; rows without x, y (or z) are skipped.
        final List<double[]> rows = new ArrayList<>(drawAttributes.coords).stream().map(this::tablePoint).filter(p -> p != null).toList();
        final DoubleSummaryStatistics w = rows.stream().mapToDouble(p -> p[3]).summaryStatistics();
        // Only the shown table's copies are updated, on the FX thread.
        if (drawAttributes.isPolar() && this == GraphManager.getInstance().getCurrentGraph()) {
            // the table's copies of the rows get the x, y, z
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
        pointColors = drawAttributes.isTable4D() ? new Color[n] : null;
        for (int i = 0; i < n; i++) {
            final double[] p = rows.get(points ? i : (i + 1) / 2);
            System.arraycopy(p, 0, data, i * dim, dim);
            if (pointColors == null) continue;
            // A colour index picks a colour by floor(w) modulo their count, w = −1 with three
            // colours giving the last; 4D blends from one colour to the other over the range of w,
            // or uses the first colour if w is constant.
            pointColors[i] = drawAttributes.isTableColorIndex() ? colors.get(Math.floorMod((int) Math.floor(p[3]), colors.size()))
                    : from.interpolate(to, w.getMax() > w.getMin() ? (p[3] - w.getMin()) / (w.getMax() - w.getMin()) : 0);
        }
        if (dim == 2) show2D(data);
        else show3DPoints(points ? 1 : 2, data);
    }

    /** A row's x, y, z and w, or null; a polar row's x, y, z are written first. */
    double[] tablePoint(final Number[] row) {
        final boolean is3D = drawAttributes.is3D();
        // Polar rows need r and θ, and in 3D their third coordinate as well.
        if (drawAttributes.isPolar() && row[2] != null && row[3] != null && (!is3D || row[4] != null)) {
            final double r = row[2].doubleValue(), t = row[3].doubleValue(), u = is3D ? row[4].doubleValue() : 0;
            // Spherical uses x = r sinφ cosθ, y = r sinφ sinθ, z = r cosφ; plain polar and
            // cylindrical use sin = 1, so r = 2, θ = π/2 gives (≈0, 2).
            final double sin = drawAttributes.isSpherical() ? Math.sin(u) : 1;
            row[5] = r * sin * Math.cos(t);
            row[6] = r * sin * Math.sin(t);
            if (is3D) row[7] = drawAttributes.isSpherical() ? r * Math.cos(u) : u;
        }
        // The returned w is 0 when the row has none.
        if (row[5] == null || row[6] == null || is3D && row[7] == null) return null;
        return new double[]{row[5].doubleValue(), row[6].doubleValue(), is3D ? row[7].doubleValue() : 0,
                row[8] == null ? 0 : row[8].doubleValue()};
    }

    /** Re-reads the file once its time changed and then stayed for a poll, so not half written. */
    private void startLiveTableThread() {
        liveTableThread = new Thread(() -> {
            // seen is the time last observed, read the time last loaded.
            long seen = drawAttributes.liveTableFile.lastModified(), read = seen;
            try {
                // The loop ends once the line is no longer a live table.
                while (drawAttributes.isLiveTable()) {
                    Thread.sleep(500);
                    final File file = drawAttributes.liveTableFile;
                    // A file that is gone makes modified equal read, so nothing is reloaded.
                    final long modified = file == null ? read : file.lastModified();
                    // A changed time is only recorded; the file is read on the next poll that
                    // finds the same time, about 0.5 to 1 s later.
                    if (modified != seen) {
                        seen = modified;
                    } else if (modified != read) {
                        read = modified;
                        // Loading and redrawing run on the FX thread, since they touch the table
                        // and the window.
                        Platform.runLater(() -> {
                            try {
                                TablePanel.getInstance().openFileFx(file, this, true);
                            } catch (Exception e) {
                                Util.reportError(e);
                            }
                            final boolean current = this == GraphManager.getInstance().getCurrentGraph();
                            if (current) TablePanel.getInstance().refresh();
                            // The current graph redraws as if a key was pressed; another graph is
                            // only recomputed.
                            MainPanel.getInstance().draw(current ? MainPanel.EVENT_KEY_PRESS : MainPanel.EVENT_RECOMPUTE);
                        });
                    }
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }, "Live table");
        // As a daemon, the thread does not keep the program running when the window closes.
        liveTableThread.setDaemon(true);
        liveTableThread.start();
    }

    public void clear() {
        clearExtras(true);
        lastXY = null;
        // Computed rows are dropped, but a table's rows are the user's data and stay.
        if (!drawAttributes.isTable()) {
            drawAttributes.coords = new ArrayList<>();
        }
        showSeries(series, null, null);
        // Removes this graph's own 3D nodes; the extras owner was already cleared by clearExtras
        // above.
        Axis3D.instance.removeGraphNodes(this);
    }

    public void clearLabels() {
        drawAttributes.labels.clear();
    }

    public boolean isLiveTableThreadRunning() {
        return liveTableThread != null && liveTableThread.isAlive();
    }

    public void updateTableName() {
        final File file = drawAttributes.liveTableFile;
        // The equation field shows the file's name in brackets.
        if (file != null) eqPanel.setEqText(1, '[' + file.getName() + ']');
    }

    public void exportObjFx() {
        // Needs a 3D draw that kept at least one triangle.
        if (!drawAttributes.is3D() || lastVertices == null || lastTriangles.length == 0) {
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

    /** Only the vertices the triangles use. */
    void writeObj(final File file) throws IOException {
        final float[] v = lastVertices;
        final int[] t = lastTriangles, index = new int[v.length / 3];
        final StringBuilder vertices = new StringBuilder(), faces = new StringBuilder();
        int n = 0;
        for (int i = 0; i < t.length; i++) {
            // index holds 1-based OBJ numbers, with 0 meaning not yet written, so vertices are
            // renumbered in order of first use.
            if (index[t[i]] == 0) {
                index[t[i]] = ++n;
                vertices.append("v ").append(v[3 * t[i]]).append(' ').append(v[3 * t[i] + 1]).append(' ').append(v[3 * t[i] + 2]).append('\n');
            }
            faces.append(i % 3 == 0 ? "f " : " ").append(index[t[i]]).append(i % 3 == 2 ? "\n" : "");
        }
        // All vertex lines come before the faces that refer to them.
        Files.writeString(file.toPath(), vertices.append(faces));
    }
}
