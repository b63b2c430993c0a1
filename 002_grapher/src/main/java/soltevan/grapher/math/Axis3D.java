package soltevan.grapher.math;

import javafx.geometry.Point3D;

/**
 * The 3D sheet in MainPanel.getGraph3D(). STUB: the 3D issue fills it.
 */
public class Axis3D extends Axis {
    public static final Axis3D instance = new Axis3D();

    public enum ViewMode { DEFAULT, FRONT, BACK, LEFT, RIGHT, TOP, BOTTOM }

    private ViewMode viewMode = ViewMode.DEFAULT;

    private Axis3D() {
        axisAttributes = new AxisAttributes(true);
    }

    public ViewMode getViewMode() {
        return viewMode;
    }

    public void setViewMode(final ViewMode viewMode) {
        this.viewMode = viewMode;
    }

    public void rotateView() {
    }

    public void setRotating(final boolean rotating) {
    }

    public void resetView() {
        viewMode = ViewMode.DEFAULT;
    }

    public void setTraceSphereVisible(final boolean visible) {
    }

    public void drawTraceSphere(final boolean selected, final Point3D point) {
    }

    public void clearAmbientScope() {
    }
}
