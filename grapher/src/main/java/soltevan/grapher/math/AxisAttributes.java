package soltevan.grapher.math;

import java.io.Serializable;
import java.math.BigDecimal;

/** The range, titles and options of one sheet's axes. */
public class AxisAttributes implements Serializable {
    private static final long serialVersionUID = 1L;
    /** The edge of the 3D scene's axis box, in scene units. */
    public static final double SIZE_3D = 400;

    public final boolean is3D;
    public BigDecimal[] from, to;
    public String titleX = "x", titleY = "y", titleZ = "z";
    public boolean centerAxis = true;

    public AxisAttributes(boolean is3D) {
        this.is3D = is3D;
        BigDecimal end = BigDecimal.valueOf(is3D ? 5 : 10);
        from = new BigDecimal[]{end.negate(), end.negate(), end.negate()};
        to = new BigDecimal[]{end, end, end};
    }

    public String getTitleX() {
        return titleX;
    }

    public String getTitleY() {
        return titleY;
    }

    public String getTitleZ() {
        return titleZ;
    }

    /**
     * A value on an axis (0 x, 1 y, 2 z) to the same axis of the 3D scene, the range filling the box.
     * Axis3D turns its world so that the scene's z, not its downward y, points up on screen.
     */
    public Number toAxisCoordinate(int axis, Number value) {
        double from = this.from[axis].doubleValue(), to = this.to[axis].doubleValue();
        return (value.doubleValue() - from) / (to - from) * SIZE_3D - SIZE_3D / 2;
    }
}
