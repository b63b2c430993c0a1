package soltevan.grapher.math;

import javafx.scene.chart.NumberAxis;

import soltevan.grapher.gui.MainPanel;

/** The 2D sheet on MainPanel.getGraph2D(). */
public class Axis2D extends Axis {
    public static final Axis2D instance = new Axis2D();

    private Axis2D() {
        axisAttributes = new AxisAttributes(false);
    }

    public void drawBackground() {
        MyAreaChart<Number, Number> chart = MainPanel.getInstance().getGraph2D();
        if (chart == null) {
            return;
        }
        setAxis((NumberAxis) chart.getXAxis(), 0, chart.getWidth(), axisAttributes.getTitleX());
        setAxis((NumberAxis) chart.getYAxis(), 1, chart.getHeight(), axisAttributes.getTitleY());
    }

    /**
     * Ticks 40 to 80 pixels apart at 1, 2 or 5 times a power of ten; the chart counts them from
     * the lower bound, so a unit that divides it is preferred (-5 to 5 gets 1, not 2).
     */
    private void setAxis(NumberAxis axis, int i, double pixels, String title) {
        double from = axisAttributes.from[i].doubleValue(), to = axisAttributes.to[i].doubleValue();
        double raw = (to - from) / Math.max(2, pixels / 80);
        double power = Math.pow(10, Math.floor(Math.log10(raw / 2)));
        double unit = 0;
        for (double m : new double[]{1, 2, 5, 10, 20, 50}) {
            double u = m * power, n = from / u;
            if (u >= raw / 2 && (unit == 0 && u >= raw || Math.abs(n - Math.rint(n)) < 1e-9 && u <= raw)) {
                unit = u;
            }
        }
        axis.setLowerBound(from);
        axis.setUpperBound(to);
        axis.setTickUnit(unit);
        axis.setLabel(title);
    }

    /** The axes through the origin when centerAxis (MyAreaChart hides the edge axes otherwise). */
    public void draw() {
        MyAreaChart<Number, Number> chart = MainPanel.getInstance().getGraph2D();
        boolean centre = axisAttributes.centerAxis;
        chart.setHorizontalZeroLineVisible(centre);
        chart.setVerticalZeroLineVisible(centre);
        if (centre) {
            chart.getXAxis().setVisible(true);
            chart.getYAxis().setVisible(true);
        }
    }
}
