/*
 * Holds the serializable settings of one equation line: its graph type, equation texts, slider
 * range and steps, colouring mode and colours, style, coordinate system, parametric ranges, and
 * table rows with labels. The is/get helpers combine these fields into the questions a draw asks,
 * such as whether the line is a spherical 3D graph or which table columns exist. Graph reads these
 * settings and writes its computed rows back into coords. clone copies the lists and arrays so the
 * copy's lists can change on their own.
 */
package soltevan.grapher.math;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.scene.paint.Color;

/** How one line of the equation list is drawn, and what a file keeps of it. */
public class DrawAttributes implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    public enum GraphType { None, Graph2D, Graph3D, Variable }
    public enum EqualType { EqualTo, LessThan, GreaterThan }
    public enum ColorType { Single, Double, Multi }
    public enum ColorDirection { X, Y, Z }
    public enum Style { Line, Points, Surface, Planes }
    public enum Coordinates { Cartesian, Polar, Cylindrical, Spherical }
    public enum ExtraColumn { None, Label, FourD, ColorIndex }

    public static final String[] SPHERICAL = {"θ", "φ"};
    private static final Color[] PALETTE = {Color.web("#1e88e5"), Color.web("#e53935"), Color.web("#43a047"),
            Color.web("#fb8c00"), Color.web("#8e24aa"), Color.web("#00acc1")};
    /**
     * Shared by every instance: each applyGraphDefaults call takes the next palette colour,
     * whichever line makes the call.
     */
    private static int nextColor = 0;
    /** Seconds per frame of a slider animation, for every slider. */
    public static double sliderDelay = 0.05;

    public GraphType type = GraphType.None;
    public boolean enabled = true;
    public String equation1 = "", equation2 = "", equation3 = "";
    public String sliderMinValue = "-10", sliderMaxValue = "10";
    public EqualType equalType = EqualType.EqualTo;
    public int equalVariableIndex = 1;
    public ColorType colorType = ColorType.Single;
    public ColorDirection colorDirection = ColorDirection.Z;
    public ColorGradient.SerializableColor colorFrom = new ColorGradient.SerializableColor(PALETTE[0]);
    public ColorGradient.SerializableColor colorTo = new ColorGradient.SerializableColor(Color.web("#fdd835"));
    /**
     * Each instance builds its own list, so editing one line's stops leaves the others' list
     * unchanged.
     */
    public ArrayList<ColorGradient> colorGradients = defaultGradients();
    public double opacity = 1;
    public double thickness = 2;
    public Style style = Style.Line;
    public Coordinates coordinates = Coordinates.Cartesian;
    public boolean parametric = false;
    /**
     * Index 0 is the range of t and index 1 the range of s; Graph evaluates these texts, so "2π"
     * is a valid bound.
     */
    public String[] paramFrom = {"0", "0"};
    public String[] paramTo = {"2π", "2π"};
    public boolean table = false;
    public ExtraColumn extraColumn = ExtraColumn.None;
    public boolean intersection = false;
    public int sliderSteps = 100;
    public boolean notAutoReverse = false;
    /**
     * Nine-slot rows as laid out by Graph.newRow: t, s, r, θ, z or φ, x, y, z, then w.
     */
    public ArrayList<Number[]> coords = new ArrayList<>();
    public ArrayList<String> labels = new ArrayList<>();
    public File liveTableFile;

    public static double getSliderDelayValue() {
        return sliderDelay;
    }

    public static ArrayList<ColorGradient> defaultGradients() {
        return new ArrayList<>(List.of(new ColorGradient(Color.BLUE, 0), new ColorGradient(Color.CYAN, 0.25),
                new ColorGradient(Color.LIME, 0.5), new ColorGradient(Color.YELLOW, 0.75), new ColorGradient(Color.RED, 1)));
    }

    public void setType(GraphType type) {
        this.type = type;
    }

    /**
     * Reads is3D, so it must follow setType. The seventh call wraps back to the first palette
     * colour, because nextColor runs modulo the six entries.
     */
    public void applyGraphDefaults() {
        style = is3D() ? Style.Surface : Style.Line;
        colorFrom = new ColorGradient.SerializableColor(PALETTE[nextColor++ % PALETTE.length]);
    }

    public boolean is2D() {
        return type == GraphType.Graph2D;
    }

    public boolean is3D() {
        return type == GraphType.Graph3D;
    }

    public boolean isGraph() {
        return is2D() || is3D();
    }

    public boolean isNone() {
        return type == GraphType.None;
    }

    public boolean isSlider() {
        return type == GraphType.Variable;
    }

    public boolean isParametric() {
        return parametric;
    }

    /**
     * True for every non-Cartesian choice, even on a 2D line, where Cylindrical or Spherical then
     * draws as plain polar; the cylindrical and spherical checks below also require a 3D type.
     */
    public boolean isPolar() {
        return coordinates != Coordinates.Cartesian;
    }

    public boolean isCylindrical() {
        return is3D() && coordinates == Coordinates.Cylindrical;
    }

    public boolean isSpherical() {
        return is3D() && coordinates == Coordinates.Spherical;
    }

    public boolean isTable() {
        return table;
    }

    public boolean isLiveTable() {
        return table && liveTableFile != null;
    }

    public boolean isTableLabel() {
        return table && extraColumn == ExtraColumn.Label;
    }

    public boolean isTable4D() {
        return table && (extraColumn == ExtraColumn.FourD || extraColumn == ExtraColumn.ColorIndex);
    }

    public boolean isTableColorIndex() {
        return table && extraColumn == ExtraColumn.ColorIndex;
    }

    public boolean isDrawPoints() {
        return style == Style.Points;
    }

    public boolean isDrawSurface() {
        return is3D() && style == Style.Surface;
    }

    public boolean isDrawPlanes() {
        return is3D() && style == Style.Planes;
    }

    public boolean isDrawIntersection() {
        return intersection;
    }

    public boolean isColorSingle() {
        return colorType == ColorType.Single;
    }

    public boolean isColorDouble() {
        return colorType == ColorType.Double;
    }

    public Color getColorFrom() {
        return getColorFrom(false);
    }

    public Color getColorFrom(boolean withOpacity) {
        return colorFrom.toColor(withOpacity ? (float) opacity : 1);
    }

    public Color getColorTo() {
        return getColorTo(false);
    }

    public Color getColorTo(boolean withOpacity) {
        return colorTo.toColor(withOpacity ? (float) opacity : 1);
    }

    /** The colour at t (0 to 1) along the graph's colours, with its opacity. */
    public Color getColor(double t) {
        // NaN or infinite t becomes 0, and anything else is clamped to 0..1, so 0/0 from a flat
        // range still yields a colour.
        double u = Double.isFinite(t) ? Math.max(0, Math.min(1, t)) : 0;
        if (isColorSingle()) {
            return getColorFrom(true);
        } else if (isColorDouble()) {
            return getColorFrom(true).interpolate(getColorTo(true), u);
        }
        // Walks the stops until the first one at or beyond u, then blends from the stop before it.
        // With the default stops and u = 0.3, the walk stops at lime (0.5) with cyan (0.25) before
        // it, giving (0.3 − 0.25) / 0.25 = 0.2 of the way to lime. If the two stops share a
        // position, the blend factor is 1, which gives the later stop's colour.
        ColorGradient a = colorGradients.get(0);
        for (ColorGradient b : colorGradients) {
            if (u <= b.position) {
                return a.color.toColor((float) opacity).interpolate(b.color.toColor((float) opacity),
                        b.position > a.position ? (u - a.position) / (b.position - a.position) : 1);
            }
            a = b;
        }
        // Only reached when u lies beyond every stop's position; the last stop's colour is used.
        return a.color.toColor((float) opacity);
    }

    public String[] getGraphVariables() {
        return is3D() ? new String[]{"x", "y", "z"} : new String[]{"x", "y"};
    }

    public String[] getParamVariables() {
        if (isGraph() && isParametric()) {
            // Parametric: {t} in 2D and {t, s} in 3D.
            return Arrays.copyOf(new String[]{"t", "s"}, is3D() ? 2 : 1);
        }
        // Length 0 for a non-graph or Cartesian line, 2 (θ, φ) for spherical, and 1 (θ) for any
        // other polar line.
        return Arrays.copyOf(SPHERICAL, !isGraph() || !isPolar() ? 0 : isSpherical() ? 2 : 1);
    }

    /** The table columns in slot order. */
    public ArrayList<String> getAllParamVariables() {
        ArrayList<String> variables = new ArrayList<>();
        if (!isGraph()) {
            return variables;
        }
        if (isParametric()) {
            variables.addAll(Arrays.asList(getParamVariables()));
        }
        // A spherical parametric 3D line yields t, s, r, θ, φ, x, y, z, then w or label if the
        // table has that column.
        if (isPolar()) {
            variables.addAll(List.of("r", SPHERICAL[0]));
            if (isCylindrical() || isSpherical()) {
                variables.add(isCylindrical() ? "z" : SPHERICAL[1]);
            }
        }
        variables.addAll(Arrays.asList(getGraphVariables()));
        if (isTable4D() || isTableLabel()) {
            variables.add(isTable4D() ? "w" : "label");
        }
        return variables;
    }

    public int getSliderStepsValue() {
        return sliderSteps;
    }

    public void switchTableAttributes(boolean table, boolean keepCoordinates) {
        this.table = table;
        if (!keepCoordinates) {
            coords.clear();
            labels.clear();
        }
    }

    @Override
    public DrawAttributes clone() {
        try {
            DrawAttributes clone = (DrawAttributes) super.clone();
            // The copy constructor copies only references, so the rows and the gradient stops
            // themselves are still shared with the original.
            clone.colorGradients = new ArrayList<>(colorGradients);
            clone.paramFrom = paramFrom.clone();
            clone.paramTo = paramTo.clone();
            clone.coords = coords == null ? new ArrayList<>() : new ArrayList<>(coords);
            clone.labels = labels == null ? new ArrayList<>() : new ArrayList<>(labels);
            return clone;
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }
}
