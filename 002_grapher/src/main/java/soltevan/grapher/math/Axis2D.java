package soltevan.grapher.math;

/**
 * The 2D sheet on MainPanel.getGraph2D(). STUB: the 2D graph issue fills it.
 */
public class Axis2D extends Axis {
    public static final Axis2D instance = new Axis2D();

    private Axis2D() {
        axisAttributes = new AxisAttributes(false);
    }

    /** Bounds and ticks from the attributes and the chart's size. */
    public void drawBackground() {
    }

    /** The axes through the origin when centerAxis. */
    public void draw() {
    }
}
