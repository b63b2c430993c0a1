/*
 * Holds one sheet's AxisAttributes and picks the current sheet: the 3D singleton when MainPanel
 * reports 3D mode, otherwise the 2D singleton.
 */
package soltevan.grapher.math;

import soltevan.grapher.gui.MainPanel;

/**
 * One sheet: the 2D chart or the 3D scene.
 */
public abstract class Axis {
    protected AxisAttributes axisAttributes;

    public static Axis getCurrentAxis() {
        return MainPanel.getInstance().is3D() ? Axis3D.instance : Axis2D.instance;
    }

    public AxisAttributes getAxisAttributes() {
        return axisAttributes;
    }

    public void setAxisAttributes(final AxisAttributes axisAttributes) {
        this.axisAttributes = axisAttributes;
    }
}
