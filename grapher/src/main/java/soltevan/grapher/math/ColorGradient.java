package soltevan.grapher.math;

import java.io.Serializable;

import javafx.scene.paint.Color;

/** One stop of a multi colour gradient: its colour and its place from 0 to 1. */
public class ColorGradient implements Serializable {
    private static final long serialVersionUID = 1L;

    public SerializableColor color;
    public double position;

    public ColorGradient(Color color, double position) {
        this.color = new SerializableColor(color);
        this.position = position;
    }

    /** A colour that can be written into a file; its opacity comes from the graph. */
    public static class SerializableColor implements Serializable {
        private static final long serialVersionUID = 1L;
        private final double red, green, blue;

        public SerializableColor(Color color) {
            red = color.getRed();
            green = color.getGreen();
            blue = color.getBlue();
        }

        public Color toColor(float opacity) {
            return new Color(red, green, blue, opacity);
        }
    }
}
