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

    public void draw() {
    }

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
