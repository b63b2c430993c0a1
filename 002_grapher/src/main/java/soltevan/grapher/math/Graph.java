package soltevan.grapher.math;

import java.util.ArrayList;

import soltevan.calculator.gui.EquationPanel;
import soltevan.calculator.math.Function;

/**
 * One line of the equation list with what it draws. STUB: the graph issues fill it.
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

    public static Number[] newRowZeros() {
        final Number[] row = newRow();
        return row;
    }

    public void setSheet(final Axis sheet) {
        this.sheet = sheet;
    }

    public boolean isDrawable() {
        return false;
    }

    /**
     * Computes this graph off the FX thread over the sheet's range and hands it to the window.
     */
    public void draw() {
    }

    // ---- 2D (issue 5) ----

    /**
     * Shows x,y pairs as this graph's series on the 2D chart: segment pairs for an equation, one
     * polyline for an inequality, single points in points mode. Keeps them in lastXY.
     */
    protected void show2D(final double[] xy) {
        lastXY = xy;
    }

    /** The x,y pairs last shown in 2D. */
    protected double[] lastXY;

    // ---- 3D (issue 6) ----

    /**
     * Shows triangles as this graph's node in Axis3D, in its style and colours: vertices are x,y,z
     * in graph coordinates, triangles three vertex indexes each. Keeps them in lastVertices and
     * lastTriangles.
     */
    protected void show3DMesh(final float[] vertices, final int[] triangles) {
        lastVertices = vertices;
        lastTriangles = triangles;
    }

    /** Shows points (x,y,z each, graph coordinates) as this graph's node in Axis3D. */
    protected void show3DPoints(final double[] points) {
    }

    /** Shows line segments (two x,y,z points each, graph coordinates) as this graph's node in Axis3D. */
    protected void show3DLines(final double[] segments) {
    }

    /** The mesh last shown in 3D. */
    protected float[] lastVertices;
    protected int[] lastTriangles;

    // ---- Implicit 3D, 3D inequalities, intersections (issue 7) ----

    // ---- Tables (issue 8) ----

    public void clear() {
    }

    public void drawIntersectionLines() {
    }

    public void clearLabels() {
        drawAttributes.labels.clear();
    }

    public boolean isLiveTableThreadRunning() {
        return false;
    }

    public void updateTableName() {
    }

    public void exportObjFx() {
    }
}
