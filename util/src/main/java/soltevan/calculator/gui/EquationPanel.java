package soltevan.calculator.gui;

import java.math.*;
import java.util.List;

import javafx.application.Platform;
import javafx.geometry.*;
import javafx.scene.*;
import javafx.scene.control.*;
import javafx.scene.layout.*;
import javafx.scene.paint.*;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Text;

import soltevan.calculator.gui.event.DialogEvent;
import soltevan.calculator.math.*;
import soltevan.calculator.util.Util;

/** One line of the equation list; texts are mirrored for the draw worker. */
public class EquationPanel extends VBox {
    /**
     * highlighted is the one panel drawn with the blue background; longOwner is the panel whose
     * current field the shared long text field edits, null until that field is first shown.
     */
    private static EquationPanel highlighted, longOwner;

    private final String[] texts = new String[3];
    /**
     * volatile so writes made on the FX thread are seen by other threads reading them.
     */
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
    /**
     * The 1-based line last focused; insertTextFx, requestFocusEqTextCurrent and the long field
     * act on it.
     */
    private int current = 1;
    // Kept while the field has focus: a click on a list or tab takes it away.
    private IndexRange selection = new IndexRange(0, 0);
    private boolean resultVisible;
    /**
     * +1 or -1, the way animateSlider steps; it flips at an end only with autoReverse.
     */
    private int direction = 1;
    /**
     * True during construction so filling the controls fires no events; cleared at its end.
     */
    private boolean updating = true;

    public EquationPanel(boolean enabled, String eq1, String eq2, String eq3, String sliderMin, String sliderMax) {
        VBox fieldBox = new VBox(2);
        String[] eqs = {eq1, eq2, eq3};
        for (int i = 0; i < 3; i++) {
            // 1-based number captured by this line's listeners.
            int n = i + 1;
            texts[i] = eqs[i] == null ? "" : eqs[i];
            TextField field = fields[i] = new TextField(texts[i]);
            labels[i] = new Label();
            rows[i] = new HBox(4, labels[i], field);
            rows[i].setAlignment(Pos.CENTER_LEFT);
            HBox.setHgrow(field, Priority.ALWAYS);
            fieldBox.getChildren().add(rows[i]);
            field.textProperty().addListener((o, old, text) -> {
                // Not while updating: the program set texts, maybe again since.
                if (!updating) {
                    texts[n - 1] = text;
                    fire(DialogEvent.KEY_PRESSED);
                    // Later, once the caret has followed the text.
                    Platform.runLater(this::updateLongTextFieldLayoutFx);
                }
            });
            // Enter in any line fires ENTER_PRESSED for the whole panel.
            field.setOnAction(e -> fire(DialogEvent.ENTER_PRESSED));
            field.focusedProperty().addListener((o, old, focused) -> {
                if (focused) {
                    // Focus makes this line current and the panel highlighted, then may lay the
                    // long field over it.
                    current = n;
                    gainedFocus();
                    updateLongTextFieldLayoutFx();
                }
            });
            // A narrower field may now need the long field.
            field.widthProperty().addListener((o, old, w) -> updateLongTextFieldLayoutFx());
            field.selectionProperty().addListener((o, old, range) -> {
                if (field.isFocused()) {
                    selection = range;
                }
            });
        }
        HBox.setHgrow(fieldBox, Priority.ALWAYS);
        HBox top = new HBox(4, check, colorRect, fieldBox, keys);
        top.setAlignment(Pos.CENTER_LEFT);

        this.enabled = enabled;
        check.setSelected(enabled);
        // enabled follows the box even during updates, but CHECK_MARK is fired only for changes
        // outside updateFx.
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
        for (TextField field : new TextField[]{minField, maxField}) {
            field.setPrefColumnCount(3);
            field.textProperty().addListener((o, old, text) -> {
                if (!updating) {
                    // Both range texts are reread from their fields, whichever one changed.
                    minText = minField.getText();
                    maxText = maxField.getText();
                    rangeChangedFx();
                }
            });
        }
        HBox.setHgrow(slider, Priority.ALWAYS);
        slider.valueProperty().addListener((o, old, value) -> {
            if (!updating) {
                showSliderValueFx(value.doubleValue());
                fire(DialogEvent.KEY_PRESSED);
            }
        });
        for (Node node : new Node[]{minField, maxField, slider, play}) {
            node.focusedProperty().addListener((o, old, focused) -> {
                if (focused) {
                    gainedFocus();
                }
            });
        }
        play.selectedProperty().addListener((o, old, selected) -> {
            // animButton always follows the button; an event is fired only when the user turns it
            // on.
            animButton = selected;
            if (!updating && selected) {
                fire(DialogEvent.KEY_PRESSED);
            }
        });
        sliderRow.setAlignment(Pos.CENTER_LEFT);
        // Starts as a single unlabelled line; setParametric, setSliderMode, setColorVisible and
        // the other setters reveal the rest.
        for (Node node : new Node[]{labels[0], rows[1], rows[2], sliderRow, result, colorRect, keys}) {
            setShown(node, false);
        }
        result.setPadding(new Insets(0, 0, 0, 28));
        // A press anywhere on the panel focuses the current line.
        setOnMousePressed(e -> requestFocusEqTextCurrent());
        setPadding(new Insets(2));
        setSpacing(2);
        getChildren().addAll(top, sliderRow, result);
        // From here on, listener changes count as the user's.
        updating = false;
    }

    private void fire(DialogEvent event) {
        try {
            // A line removed by File > New may still get focus; it has no graph.
            if (FunctionManager.getInstance().getEqPanels().contains(this)) {
                MainPanel.getInstance().eqContainerChanged(this, event);
            }
        } catch (Throwable e) {
            Util.reportError(e);
        }
    }

    private void gainedFocus() {
        // The highlight moves only when it changes, but GAINED_FOCUS is fired every time.
        if (highlighted != this) {
            clearHighlightedTextFields();
            highlighted = this;
            setStyle("-fx-background-color: rgba(30, 136, 229, 0.35); -fx-background-radius: 3;");
        }
        fire(DialogEvent.GAINED_FOCUS);
    }

    /** Runs a change of the controls that must not count as the user's. */
    private void updateFx(Runnable runnable) {
        Util.runFx(() -> {
            // Restores the earlier flag rather than false, so a nested updateFx does not end an
            // outer one early.
            boolean was = updating;
            updating = true;
            try {
                runnable.run();
            } finally {
                updating = was;
            }
        });
    }

    private static void setShown(Node node, boolean shown) {
        // Unmanaged nodes take no layout space, so hidden rows collapse.
        node.setVisible(shown);
        node.setManaged(shown);
    }

    private TextField currentField() {
        return fields[current - 1];
    }

    public String getEqText(int i) {
        // i runs from 1 to 3; an unset text reads as "".
        return texts[i - 1] == null ? "" : texts[i - 1];
    }

    public void setEqText(int i, String text) {
        // The mirror changes at once and the field inside updateFx, so no KEY_PRESSED comes back.
        texts[i - 1] = text;
        updateFx(() -> setText(fields[i - 1], text));
    }

    private static void setText(TextField field, String text) {
        // Unchanged text is not set again: setting it would move the caret.
        if (text != null && !text.equals(field.getText())) {
            field.setText(text);
        }
    }

    public boolean isEqCheck() {
        return enabled;
    }

    public void setEqCheckFx(boolean selected) {
        // Not wrapped in updateFx, so the check box listener fires CHECK_MARK for this change.
        check.setSelected(selected);
    }

    public String getMinText() {
        return minText;
    }

    public void setMinText(String text) {
        // The mirror is set first, then the field and the slider range.
        minText = text;
        setRangeText(minField, text);
    }

    public String getMaxText() {
        return maxText;
    }

    public void setMaxText(String text) {
        maxText = text;
        setRangeText(maxField, text);
    }

    private void setRangeText(TextField field, String text) {
        updateFx(() -> {
            setText(field, text);
            // The slider range and value are recomputed from the new texts.
            updateSliderFx();
        });
    }

    public void requestFocusEqText(int i) {
        // Later: a line just inserted is in the window only after its runLater.
        Platform.runLater(() -> fields[rows[i - 1].isVisible() ? i - 1 : 0].requestFocus());
    }

    public void requestFocusEqTextCurrent() {
        requestFocusEqText(current);
    }

    /** Types at the caret, leaving it after the first "(" of text; "\b" deletes backwards. */
    public void insertTextFx(String text) {
        TextField field = currentField();
        // The saved selection may lie past the end if the text has shrunk since, so both ends are
        // clamped.
        int start = Math.min(selection.getStart(), field.getLength()), end = Math.min(selection.getEnd(), field.getLength());
        boolean back = text.equals("\b");
        // "\b" with no selection selects the one character before the caret, or none at 0; with a
        // selection, the selection is deleted.
        field.selectRange(back && start == end ? Math.max(0, start - 1) : start, end);
        field.replaceSelection(back ? "" : text);
        // The caret moves back to just after the first "(": inserting "sin()" at 0 leaves the
        // caret at 5, less 5 - 3 - 1 = 1, so at 4, between the brackets.
        int caret = field.getCaretPosition() - (text.contains("(") ? text.length() - text.indexOf('(') - 1 : 0);
        selection = new IndexRange(caret, caret);
        field.requestFocus();
        // The caret is placed again on a later pulse, after the focus change has been handled.
        Platform.runLater(() -> field.selectRange(caret, caret));
    }

    public void setColorVisible(boolean visible) {
        Util.runFx(() -> setShown(colorRect, visible));
    }

    public void setColors(List<Color> colors, boolean vertical) {
        if (colors.isEmpty()) {
            return;
        }
        Stop[] stops = new Stop[colors.size()];
        for (int i = 0; i < stops.length; i++) {
            // Stops are spaced evenly from 0 to 1, so three colours sit at 0, 0.5 and 1; Math.max
            // keeps a single colour from dividing by zero.
            stops[i] = new Stop(i / Math.max(1, stops.length - 1.0), colors.get(i));
        }
        // Vertical gradients run bottom to top and others left to right, in proportional units.
        LinearGradient fill = new LinearGradient(0, vertical ? 1 : 0, vertical ? 0 : 1, 0, true, CycleMethod.NO_CYCLE, stops);
        // A single colour is a plain fill.
        Util.runFx(() -> colorRect.setFill(stops.length == 1 ? colors.get(0) : fill));
    }

    public void setGraphVariables(String[] variables) {
        Util.runFx(() -> {
            for (int i = 0; i < 3; i++) {
                // Each named line is labelled "name ="; lines without a name get a blank label.
                labels[i].setText(i < variables.length ? variables[i] + " =" : "");
            }
        });
    }

    public void setResultVisible(boolean visible) {
        Util.runFx(() -> {
            resultVisible = visible;
            setResultText(result.getText());
        });
    }

    public void setResultText(String text) {
        Util.runFx(() -> {
            result.setText(text == null ? "" : text);
            // The result shows only while resultVisible is set and the text is non-empty; null
            // text counts as empty.
            setShown(result, resultVisible && !result.getText().isEmpty());
        });
    }

    public void setSliderMode(boolean sliderMode) {
        updateFx(() -> {
            setShown(sliderRow, sliderMode);
            if (sliderMode) {
                updateSliderFx();
            } else {
                // Leaving slider mode turns Play off inside updateFx, so no event is fired, though
                // animButton still clears.
                play.setSelected(false);
            }
        });
    }

    public void setParametric(boolean parametric, boolean is3D) {
        Util.runFx(() -> {
            setShown(labels[0], parametric);
            setShown(rows[1], parametric);
            // The third line appears only for parametric 3D graphs.
            setShown(rows[2], parametric && is3D);
            if (!rows[current - 1].isVisible()) {
                current = 1;
            }
        });
    }

    public void setVariablesKeys(String[] variables) {
        Util.runFx(() -> {
            keys.getChildren().clear();
            for (String variable : variables) {
                Button key = new Button(variable);
                key.setFocusTraversable(false);
                // Each key types its variable at the saved selection of the current line.
                key.setOnAction(e -> insertTextFx(variable));
                keys.getChildren().add(key);
            }
            // The key row is hidden when there are no variables.
            setShown(keys, variables.length > 0);
        });
    }

    public boolean isAnimButton() {
        return animButton;
    }

    public void setAnimButton(boolean selected) {
        animButton = selected;
        // The flag is set directly and the button inside updateFx, so no event is fired.
        updateFx(() -> play.setSelected(selected));
    }

    public String animateSlider(int steps, boolean autoReverse) {
        double min = toNumber(minText, -10), max = toNumber(maxText, 10);
        // Fewer than one step counts as one; the range is split into n equal steps.
        int n = Math.max(1, steps);
        double step = (max - min) / n;
        if (!autoReverse) {
            direction = 1;
        }
        // Finds the step index nearest the current value and moves one step: for -10..10 in 20
        // steps, "a = 3" gives index 13 + 1 = 14, so "a = 4".
        int i = (int) Math.round((toNumber(valueText(), min) - min) / step) + direction;
        // Past an end, autoReverse turns back: from "a = 10", i = 21 becomes 21 - 2 = 19, so "a =
        // 9"; without it the value wraps to min.
        if (i > n || i < 0) {
            if (autoReverse) {
                direction = -direction;
                i = Math.max(0, Math.min(n, i + 2 * direction));
            } else {
                i = 0;
            }
        }
        double value = min + i * step;
        String text = sliderText(value, step);
        setEqText(1, text);
        // The slider follows silently; the caller gets the new text.
        updateFx(() -> slider.setValue(value));
        return text;
    }

    private String valueText() {
        String text = getEqText(1);
        // The text after the first "="; with no "=", the whole text.
        return text.substring(text.indexOf('=') + 1).trim();
    }

    private String sliderText(double value, double unit) {
        double u = Math.abs(unit) > 0 && Double.isFinite(unit) ? Math.abs(unit) : 1;
        // Decimals follow the unit's size: 1 gives one decimal, 0.2 gives two and 20 gives none; a
        // zero or non-finite unit counts as 1.
        int decimals = Math.max(0, 1 - (int) Math.floor(Math.log10(u)));
        // Keeps the name before the first "=", rounds half up and drops trailing zeros, so 4 with
        // one decimal reads "4".
        return getEqText(1).split("=", 2)[0].trim() + " = " + BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    private static double toNumber(String text, double otherwise) {
        try {
            // Plain numbers parse directly; otherwise the text is evaluated as an expression, and
            // a failing or non-finite result gives the fallback.
            return Double.parseDouble(text.trim());
        } catch (RuntimeException e) {
            try {
                double value = Evaluator.getInstance().evaluate(text).doubleValue();
                return Double.isFinite(value) ? value : otherwise;
            } catch (RuntimeException e2) {
                return otherwise;
            }
        }
    }

    private void showSliderValueFx(double value) {
        // The unit is a hundredth of the slider range, so -10..10 gives 0.2 and two decimals.
        setEqText(1, sliderText(value, (slider.getMax() - slider.getMin()) / 100));
    }

    private void updateSliderFx() {
        double min = toNumber(minText, -10), max = toNumber(maxText, 10);
        // An empty or reversed range leaves the slider as it is.
        if (min < max) {
            // The max is raised first so the new min never exceeds the current max: going from
            // -10..10 to 20..30, the max becomes 30, then the min becomes 20.
            slider.setMax(Math.max(max, slider.getMin()));
            slider.setMin(min);
            slider.setMax(max);
        }
        slider.setValue(toNumber(valueText(), slider.getMin()));
    }

    private void rangeChangedFx() {
        updateFx(this::updateSliderFx);
        double value = toNumber(valueText(), Double.NaN);
        // A value outside the new range is replaced by the slider's clamped one; an unparsable
        // value is NaN, compares false and is left alone.
        if (value < slider.getMin() || value > slider.getMax()) {
            showSliderValueFx(slider.getValue());
        }
        fire(DialogEvent.KEY_PRESSED);
    }

    public void updateLongTextFieldLayoutFx() {
        TextField longField = MainPanel.getInstance().longTextField;
        // Only the highlighted panel uses the long field, and only if MainPanel provides one.
        if (longField == null || highlighted != this) {
            return;
        }
        TextField field = currentField();
        Text measure = new Text(field.getText());
        measure.setFont(field.getFont());
        // The long field is shown when this field is in a scene, it or the long field has focus,
        // and its text is wider than the field less 48 px.
        boolean show = field.getScene() != null && (field.isFocused() || longField.isFocused())
                && measure.getLayoutBounds().getWidth() > field.getWidth() - 48; // less padding and the clear button of a theme
        if (!show) {
            // Only the owner hides the long field; if the long field had focus, focus and caret go
            // back to the real field.
            if (longField.isVisible() && longOwner == this) {
                boolean focused = longField.isFocused();
                longField.setVisible(false);
                if (focused) {
                    field.requestFocus();
                    field.positionCaret(longField.getCaretPosition());
                }
            }
            return;
        }
        // Listeners are added once, on the first show, and read longOwner, so they follow
        // whichever panel owns the field now.
        if (longOwner == null) {
            longField.textProperty().addListener((o, old, text) -> {
                if (longField.isVisible()) {
                    // Copying into the owner's field fires that field's listener, which updates
                    // texts and fires KEY_PRESSED.
                    setText(longOwner.currentField(), text);
                }
            });
            longField.caretPositionProperty().addListener((o, old, caret) -> {
                if (longField.isFocused()) {
                    // The caret is clamped to the real field and saved as its selection, so keys
                    // insert at the same place.
                    int c = Math.min(caret.intValue(), longOwner.currentField().getLength());
                    longOwner.currentField().positionCaret(c);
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
        Parent parent = longField.getParent();
        // The field's bounds are converted into the long field's parent coordinates, so the long
        // field covers the field's row across the parent's width with 2 px margins.
        Bounds bounds = parent.sceneToLocal(field.localToScene(field.getBoundsInLocal()));
        longField.resizeRelocate(2, bounds.getMinY(), parent.getLayoutBounds().getWidth() - 4, bounds.getHeight());
        setText(longField, field.getText());
        // Focus and caret are moved only on first showing; later calls just refit and copy the
        // text.
        if (!longField.isVisible()) {
            int caret = field.getCaretPosition();
            longField.setVisible(true);
            longField.requestFocus();
            longField.positionCaret(caret);
        }
    }

    public static void clearHighlightedTextFields() {
        EquationPanel panel = highlighted;
        // Cleared before the style reset, which runs through Util.runFx.
        highlighted = null;
        if (panel != null) {
            Util.runFx(() -> panel.setStyle(null));
        }
    }
}
