/*
 * Formats a Color as CSS rgba(): channels are scaled to 0–255 and rounded, opacity stays 0–1, so
 * (1, 0.5, 0, 0.5) gives rgba(255,128,0,0.5).
 */
package soltevan.grapher.util;

import javafx.scene.paint.Color;

public class Util3D {

    public static String toColorCss(final Color color) {
        return "rgba(" + Math.round(color.getRed() * 255) + "," + Math.round(color.getGreen() * 255) + ","
                + Math.round(color.getBlue() * 255) + "," + color.getOpacity() + ")";
    }
}
