package soltevan.calculator.gui;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.IndexRange;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.Stop;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Text;

import soltevan.calculator.gui.event.DialogEvent;
import soltevan.calculator.math.Evaluator;
import soltevan.calculator.util.Util;

/**
 * One line of the equation list: check box, colour, up to three fields, and a slider row for a
 * variable. Texts are mirrored in fields readable from the draw worker.
 */
public class EquationPanel extends VBox {
    private static EquationPanel highlighted, longOwner;

    private final String[] texts = new String[3];
    private volatile boolean enabled, animButton;
    private volatile String minText, maxText;
    private final CheckBox check = new CheckBox();
    private final Rectangle colorRect = new Rectangle(12, 12);
    private final TextField[] fields = new TextField[3];
    private final Label[] labels = new Label[3];
    private final HBox[] rows = new HBox[3];
    private final HBox keys = new HBox(2);
    private final TextField minField = new TextField(), maxField = new TextField();
    private final Slider slider = new Slider(-10, 10, 0);
    private final ToggleButton play = new ToggleButton("Play");
    private final HBox sliderRow = new HBox(4, minField, slider, maxField, play);
    private final Label result = new Label();
    private int current = 1;
    // The current field's selection while it had focus: a click on a key or tab moves focus away.
    private IndexRange selection = new IndexRange(0, 0);
    private boolean resultVisible;
    private int direction = 1;
    // Set while the program, not the user, changes the controls.
    private boolean updating = true;

    public EquationPanel(final boolean enabled, final String eq1, final String eq2, final String eq3,
                         final String sliderMin, final String sliderMax) {
        final VBox fieldBox = new VBox(2);
        final String[] eqs = {eq1, eq2, eq3};
        for (int i = 0; i < 3; i++) {
            final int n = i + 1;
            texts[i] = eqs[i] == null ? "" : eqs[i];
            fields[i] = new TextField(texts[i]);
            labels[i] = new Label();
            rows[i] = new HBox(4, labels[i], fields[i]);
            rows[i].setAlignment(Pos.CENTER_LEFT);
            HBox.setHgrow(fields[i], Priority.ALWAYS);
            fieldBox.getChildren().add(rows[i]);
            final TextField field = fields[i];
            field.textProperty().addListener((o, old, text) -> {
                texts[n - 1] = text;
                if (!updating) {
                    fire(DialogEvent.KEY_PRESSED);
                    // Later, once the caret has followed the text.
                    Platform.runLater(this::updateLongTextFieldLayoutFx);
                }
            });
            field.setOnAction(e -> fire(DialogEvent.ENTER_PRESSED));
            field.focusedProperty().addListener((o, old, focused) -> {
                if (focused) {
                    current = n;
                    gainedFocus();
                    updateLongTextFieldLayoutFx();
                }
            });
            field.widthProperty().addListener((o, old, w) -> updateLongTextFieldLayoutFx());
            field.selectionProperty().addListener((o, old, range) -> {
                if (field.isFocused()) {
                    selection = range;
                }
            });
        }
        setShown(labels[0], false);
        setShown(rows[1], false);
        setShown(rows[2], false);
        HBox.setHgrow(fieldBox, Priority.ALWAYS);
        final HBox top = new HBox(4, check, colorRect, fieldBox, keys);
        top.setAlignment(Pos.CENTER_LEFT);

        this.enabled = enabled;
        check.setSelected(enabled);
        check.selectedProperty().addListener((o, old, selected) -> {
            this.enabled = selected;
            if (!updating) {
                fire(DialogEvent.CHECK_MARK);
            }
        });
        minText = sliderMin;
        maxText = sliderMax;
        minField.setText(sliderMin);
        maxField.setText(sliderMax);
        for (final TextField field : new TextField[]{minField, maxField}) {
            field.setPrefColumnCount(3);
            field.textProperty().addListener((o, old, text) -> {
                minText = minField.getText();
                maxText = maxField.getText();
                if (!updating) {
                    rangeChangedFx();
                }
            });
        }
        HBox.setHgrow(slider, Priority.ALWAYS);
        slider.valueProperty().addListener((o, old, value) -> {
            if (!updating) {
                showSliderValueFx(value.doubleValue(), (slider.getMax() - slider.getMin()) / 100);
                fire(DialogEvent.KEY_PRESSED);
            }
        });
        for (final javafx.scene.Node node : new javafx.scene.Node[]{minField, maxField, slider, play}) {
            node.focusedProperty().addListener((o, old, focused) -> {
                if (focused) {
                    gainedFocus();
                }
            });
        }
        play.selectedProperty().addListener((o, old, selected) -> {
            animButton = selected;
            if (!updating && selected) {
                // Starts a draw pass; GraphRenderer then keeps animating while a Play is on.
                fire(DialogEvent.KEY_PRESSED);
            }
        });
        sliderRow.setAlignment(Pos.CENTER_LEFT);
        setShown(sliderRow, false);
        setShown(result, false);
        result.setPadding(new Insets(0, 0, 0, 28));
        setShown(colorRect, false);
        setShown(keys, false);
        setOnMousePressed(e -> requestFocusEqTextCurrent());
        setPadding(new Insets(2));
        setSpacing(2);
        getChildren().addAll(top, sliderRow, result);
        updating = false;
    }

    private void fire(final DialogEvent event) {
        try {
            MainPanel.getInstance().eqContainerChanged(this, event);
        } catch (Throwable e) {
            Util.reportError(e);
        }
    }

    private void gainedFocus() {
        if (highlighted != this) {
            clearHighlightedTextFields();
            highlighted = this;
            setStyle("-fx-background-color: rgba(30, 136, 229, 0.35); -fx-background-radius: 3;");
        }
        fire(DialogEvent.GAINED_FOCUS);
    }

    private static void runFx(final Runnable runnable) {
        if (Platform.isFxApplicationThread()) {
            runnable.run();
        } else {
            Platform.runLater(runnable);
        }
    }

    /** Runs a change of the controls that must not count as the user's. */
    private void updateFx(final Runnable runnable) {
        runFx(() -> {
            final boolean was = updating;
            updating = true;
            try {
                runnable.run();
            } finally {
                updating = was;
            }
        });
    }

    private static void setShown(final javafx.scene.Node node, final boolean shown) {
        node.setVisible(shown);
        node.setManaged(shown);
    }

    public String getEqText(final int i) {
        return texts[i - 1] == null ? "" : texts[i - 1];
    }

    public void setEqText(final int i, final String text) {
        texts[i - 1] = text;
        updateFx(() -> setText(fields[i - 1], text));
    }

    private static void setText(final TextField field, final String text) {
        // Unchanged text is not set again: setting it would move the caret.
        if (text != null && !text.equals(field.getText())) {
            field.setText(text);
        }
    }

    public boolean isEqCheck() {
        return enabled;
    }

    /** Checks or unchecks the line as a click on its check box does. */
    public void setEqCheckFx(final boolean selected) {
        check.setSelected(selected);
    }

    public String getMinText() {
        return minText;
    }

    public void setMinText(final String text) {
        minText = text;
        updateFx(() -> {
            setText(minField, text);
            updateSliderFx();
        });
    }

    public String getMaxText() {
        return maxText;
    }

    public void setMaxText(final String text) {
        maxText = text;
        updateFx(() -> {
            setText(maxField, text);
            updateSliderFx();
        });
    }

    public void requestFocusEqText(final int i) {
        // Later, so that a line just inserted through runLater is in the window first.
        Platform.runLater(() -> fields[rows[i - 1].isVisible() ? i - 1 : 0].requestFocus());
    }

    public void requestFocusEqTextCurrent() {
        requestFocusEqText(current);
    }

    /**
     * Types text into the current field at the caret, replacing a selection; the caret goes after
     * the first "(" of text, or to its end. "\b" deletes backwards.
     */
    public void insertTextFx(final String text) {
        final TextField field = fields[current - 1];
        final int start = Math.min(selection.getStart(), field.getLength()), end = Math.min(selection.getEnd(), field.getLength());
        final boolean back = text.equals("\b");
        field.selectRange(back && start == end ? Math.max(0, start - 1) : start, end);
        field.replaceSelection(back ? "" : text);
        final int caret = field.getSelection().getStart() - (text.contains("(") ? text.length() - text.indexOf('(') - 1 : 0);
        selection = new IndexRange(caret, caret);
        field.requestFocus();
        Platform.runLater(() -> field.selectRange(caret, caret));
    }

    public void setColorVisible(final boolean visible) {
        runFx(() -> setShown(colorRect, visible));
    }

    public void setColors(final List<Color> colors, final boolean vertical) {
        if (colors.isEmpty()) {
            return;
        }
        final List<Stop> stops = new ArrayList<>();
        for (int i = 0; i < colors.size(); i++) {
            stops.add(new Stop(colors.size() == 1 ? 0 : i / (colors.size() - 1.0), colors.get(i)));
        }
        // Vertical: the first colour at the bottom, as on the axis.
        final LinearGradient fill = new LinearGradient(0, vertical ? 1 : 0, vertical ? 0 : 1, 0, true, CycleMethod.NO_CYCLE, stops);
        runFx(() -> colorRect.setFill(colors.size() == 1 ? colors.get(0) : fill));
    }

    public void setGraphVariables(final String[] variables) {
        runFx(() -> {
            for (int i = 0; i < 3; i++) {
                labels[i].setText(i < variables.length ? variables[i] + " =" : "");
            }
        });
    }

    public void setResultVisible(final boolean visible) {
        runFx(() -> {
            resultVisible = visible;
            setShown(result, visible && !result.getText().isEmpty());
        });
    }

    public void setResultText(final String text) {
        runFx(() -> {
            result.setText(text == null ? "" : text);
            setShown(result, resultVisible && !result.getText().isEmpty());
        });
    }

    public void setSliderMode(final boolean sliderMode) {
        updateFx(() -> {
            setShown(sliderRow, sliderMode);
            if (sliderMode) {
                updateSliderFx();
            } else {
                play.setSelected(false);
            }
        });
    }

    public void setParametric(final boolean parametric, final boolean is3D) {
        runFx(() -> {
            setShown(labels[0], parametric);
            setShown(rows[1], parametric);
            setShown(rows[2], parametric && is3D);
            if (!rows[current - 1].isVisible()) {
                current = 1;
            }
        });
    }

    public void setVariablesKeys(final String[] variables) {
        runFx(() -> {
            keys.getChildren().clear();
            for (final String variable : variables) {
                final Button key = new Button(variable);
                key.setFocusTraversable(false);
                key.setOnAction(e -> insertTextFx(variable));
                keys.getChildren().add(key);
            }
            setShown(keys, variables.length > 0);
        });
    }

    public boolean isAnimButton() {
        return animButton;
    }

    public void setAnimButton(final boolean selected) {
        animButton = selected;
        updateFx(() -> play.setSelected(selected));
    }

    /**
     * The next of steps values from min to max, reversing at the ends when autoReverse, else
     * going back to min after max. Shows it and returns the new equation text.
     */
    public String animateSlider(final int steps, final boolean autoReverse) {
        final double min = toNumber(minText, -10), max = toNumber(maxText, 10);
        final int n = Math.max(1, steps);
        final double step = (max - min) / n;
        if (!autoReverse) {
            direction = 1;
        }
        int i = (int) Math.round((toNumber(valueText(), min) - min) / step) + direction;
        if (i > n || i < 0) {
            if (autoReverse) {
                direction = -direction;
                i = Math.max(0, Math.min(n, i + 2 * direction));
            } else {
                i = 0;
            }
        }
        final String text = sliderText(min + i * step, step);
        texts[0] = text;
        final double value = min + i * step;
        updateFx(() -> {
            setText(fields[0], text);
            slider.setValue(value);
        });
        return text;
    }

    private String valueText() {
        final String text = getEqText(1);
        return text.substring(text.indexOf('=') + 1).trim();
    }

    /** name = value, value rounded to the decimals that unit needs. */
    private String sliderText(final double value, final double unit) {
        final double u = Math.abs(unit) > 0 && Double.isFinite(unit) ? Math.abs(unit) : 1;
        final int decimals = Math.max(0, 1 - (int) Math.floor(Math.log10(u)));
        final String text = getEqText(1);
        final String name = text.contains("=") ? text.substring(0, text.indexOf('=')).trim() : text.trim();
        return name + " = " + BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    private static double toNumber(final String text, final double otherwise) {
        try {
            return Double.parseDouble(text.trim());
        } catch (RuntimeException e) {
            try {
                final double value = Evaluator.getInstance().evaluate(text).doubleValue();
                return Double.isFinite(value) ? value : otherwise;
            } catch (RuntimeException e2) {
                return otherwise;
            }
        }
    }

    private void showSliderValueFx(final double value, final double unit) {
        final String text = sliderText(value, unit);
        texts[0] = text;
        updateFx(() -> setText(fields[0], text));
    }

    /** The slider's range from min and max, and its knob at the equation's value. */
    private void updateSliderFx() {
        final double min = toNumber(minText, -10), max = toNumber(maxText, 10);
        if (min < max) {
            slider.setMax(Math.max(max, slider.getMin()));
            slider.setMin(min);
            slider.setMax(max);
        }
        slider.setValue(toNumber(valueText(), slider.getMin()));
    }

    /** Min or max edited: a value outside the new range moves into it. */
    private void rangeChangedFx() {
        updateFx(this::updateSliderFx);
        final double value = toNumber(valueText(), Double.NaN);
        if (value < slider.getMin() || value > slider.getMax()) {
            showSliderValueFx(slider.getValue(), (slider.getMax() - slider.getMin()) / 100);
        }
        fire(DialogEvent.KEY_PRESSED);
    }

    private static TextField longField() {
        return MainPanel.getInstance().longTextField;
    }

    /**
     * Lays the long text field over the current field, across the equation list, while this line
     * is current and its text does not fit; it edits the same text.
     */
    public void updateLongTextFieldLayoutFx() {
        final TextField longField = longField();
        if (longField == null || highlighted != this) {
            return;
        }
        final TextField field = fields[current - 1];
        final Text measure = new Text(field.getText());
        measure.setFont(field.getFont());
        final boolean show = field.getScene() != null && (field.isFocused() || longField.isFocused())
                && measure.getLayoutBounds().getWidth() > field.getWidth() - 48; // less padding and the clear button of a theme
        if (!show) {
            if (longField.isVisible() && longOwner == this) {
                final boolean focused = longField.isFocused();
                longField.setVisible(false);
                if (focused) {
                    field.requestFocus();
                    field.positionCaret(longField.getCaretPosition());
                }
            }
            return;
        }
        if (longOwner == null) {
            longField.textProperty().addListener((o, old, text) -> {
                final TextField f = longOwner.fields[longOwner.current - 1];
                if (longField.isVisible() && !text.equals(f.getText())) {
                    f.setText(text);
                }
            });
            longField.caretPositionProperty().addListener((o, old, caret) -> {
                if (longField.isFocused()) {
                    final int c = Math.min(caret.intValue(), longOwner.fields[longOwner.current - 1].getLength());
                    longOwner.fields[longOwner.current - 1].positionCaret(c);
                    longOwner.selection = new IndexRange(c, c);
                }
            });
            longField.focusedProperty().addListener((o, old, focused) -> {
                if (!focused) {
                    longField.setVisible(false);
                }
            });
            longField.setOnAction(e -> longOwner.fire(DialogEvent.ENTER_PRESSED));
        }
        longOwner = this;
        final Parent parent = longField.getParent();
        final Bounds bounds = field.localToScene(field.getBoundsInLocal());
        final Point2D at = parent.sceneToLocal(bounds.getMinX(), bounds.getMinY());
        longField.resizeRelocate(2, at.getY(), parent.getLayoutBounds().getWidth() - 4, bounds.getHeight());
        if (!field.getText().equals(longField.getText())) {
            longField.setText(field.getText());
        }
        if (!longField.isVisible()) {
            final int caret = field.getCaretPosition();
            longField.setVisible(true);
            longField.requestFocus();
            longField.positionCaret(caret);
        }
    }

    public static void clearHighlightedTextFields() {
        final EquationPanel panel = highlighted;
        highlighted = null;
        if (panel != null) {
            runFx(() -> panel.setStyle(null));
        }
    }
}
