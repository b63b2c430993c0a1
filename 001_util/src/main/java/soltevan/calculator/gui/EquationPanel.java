package soltevan.calculator.gui;

import java.util.List;

import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

/**
 * One line of the equation list. STUB: the equation list issue fills it.
 */
public class EquationPanel extends VBox {
    private final String[] texts = new String[3];
    private boolean enabled;
    private String minText, maxText;
    private boolean animButton;

    public EquationPanel(final boolean enabled, final String eq1, final String eq2, final String eq3,
                         final String sliderMin, final String sliderMax) {
        this.enabled = enabled;
        texts[0] = eq1;
        texts[1] = eq2;
        texts[2] = eq3;
        minText = sliderMin;
        maxText = sliderMax;
    }

    public String getEqText(final int i) {
        return texts[i - 1] == null ? "" : texts[i - 1];
    }

    public void setEqText(final int i, final String text) {
        texts[i - 1] = text;
    }

    public boolean isEqCheck() {
        return enabled;
    }

    public String getMinText() {
        return minText;
    }

    public void setMinText(final String text) {
        minText = text;
    }

    public String getMaxText() {
        return maxText;
    }

    public void setMaxText(final String text) {
        maxText = text;
    }

    public void requestFocusEqText(final int i) {
    }

    public void requestFocusEqTextCurrent() {
    }

    public void setColorVisible(final boolean visible) {
    }

    public void setColors(final List<Color> colors, final boolean vertical) {
    }

    public void setGraphVariables(final String[] variables) {
    }

    public void setResultVisible(final boolean visible) {
    }

    public void setResultText(final String text) {
    }

    public void setSliderMode(final boolean slider) {
    }

    public void setParametric(final boolean parametric, final boolean is3D) {
    }

    public void setVariablesKeys(final String[] variables) {
    }

    public boolean isAnimButton() {
        return animButton;
    }

    public void setAnimButton(final boolean selected) {
        animButton = selected;
    }

    public String animateSlider(final int steps, final boolean autoReverse) {
        return getEqText(1);
    }

    public void updateLongTextFieldLayoutFx() {
    }

    public static void clearHighlightedTextFields() {
    }
}
