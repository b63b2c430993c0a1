/*
 * Builds a grid of from, to and title fields for the x, y and z axes, plus a centre-axis checkbox,
 * and keeps it in step with the attributes of the current axis. An edit goes to handleChange,
 * which checks each range, writes what it accepts into the AxisAttributes and then calls updateFx.
 * updateFx copies the attributes back into the fields. Depending on its RedrawAxis argument, it
 * also redraws both sheets and asks MainPanel to recompute the graphs. The constructor stores the
 * controller in a static field so that other panels can call update or updateFx.
 */
package soltevan.grapher.gui;

import java.math.BigDecimal;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

import soltevan.calculator.math.Evaluator;
import soltevan.grapher.math.Axis;
import soltevan.grapher.math.Axis2D;
import soltevan.grapher.math.Axis3D;
import soltevan.grapher.math.AxisAttributes;

/** Controller of AxisSetup.fxml: the range, titles and centre axis of the sheet shown. */
public class AxisSetup {
    /**
     * Set by each constructor call, so it refers to the most recently built controller and is null
     * until one exists.
     */
    private static AxisSetup instance;

    @FXML private GridPane pane;
    private final CheckBox centerAxis = new CheckBox("Centre axis");
    /**
     * Index 0, 1 and 2 are the x, y and z rows; the fields themselves are only created in
     * initialize.
     */
    private final TextField[] from = new TextField[3], to = new TextField[3], titles = new TextField[3];

    public static AxisSetup getInstance() {
        return instance;
    }

    public AxisSetup() {
        instance = this;
    }

    @FXML
    private void initialize() {
        pane.add(new Label("From"), 1, 0);
        pane.add(new Label("To"), 2, 0);
        pane.add(new Label("Title"), 3, 0);
        for (int i = 0; i < 3; i++) {
            // Each axis goes in row i+1, below the header row; addRow appends, so the axis letter
            // lands in column 0 and the from, to and title fields in columns 1 to 3.
            TextField[] row = {from[i] = new TextField(), to[i] = new TextField(), titles[i] = new TextField()};
            pane.addRow(i + 1, new Label("xyz".substring(i, i + 1)));
            for (TextField field : row) {
                field.setPrefColumnCount(6);
                field.setOnAction(e -> handleChange());
                // Leaving a field commits it just as Enter does.
                field.focusedProperty().addListener((observable, was, is) -> {
                    if (!is) {
                        handleChange();
                    }
                });
                pane.addRow(i + 1, field);
            }
        }
        centerAxis.setOnAction(e -> handleChange());
        pane.add(centerAxis, 1, 4, 3, 1);
    }

    /** Fields from the axes, then all graphs again; from any thread. */
    public void update() {
        Platform.runLater(() -> updateFx(RedrawAxis.All));
    }

    public void updateFx(RedrawAxis redrawAxis) {
        AxisAttributes axis = Axis.getCurrentAxis().getAxisAttributes();
        String[] names = {axis.getTitleX(), axis.getTitleY(), axis.getTitleZ()};
        for (int i = 0; i < 3; i++) {
            // stripTrailingZeros followed by toPlainString shows 10.00 as "10" rather than "1E+1".
            from[i].setText(axis.from[i].stripTrailingZeros().toPlainString());
            to[i].setText(axis.to[i].stripTrailingZeros().toPlainString());
            titles[i].setText(names[i]);
            for (TextField field : new TextField[]{from[i], to[i], titles[i]}) {
                // The z row is greyed out whenever the current axis is not 3D.
                field.setDisable(i == 2 && !axis.is3D);
            }
        }
        centerAxis.setSelected(axis.centerAxis);
        // Any value except None redraws both sheets; only All also recomputes the graphs.
        if (redrawAxis != RedrawAxis.None) {
            Axis2D.instance.drawBackground();
            Axis3D.instance.drawAxes();
        }
        if (redrawAxis == RedrawAxis.All) {
            MainPanel.getInstance().recompute();
        }
    }

    /** A range is taken when its from is below its to; a field that is no number gets its value back. */
    private void handleChange() {
        AxisAttributes axis = Axis.getCurrentAxis().getAxisAttributes();
        // A toggle of the centre-axis box counts as a change by itself.
        boolean changed = axis.centerAxis != centerAxis.isSelected();
        axis.centerAxis = centerAxis.isSelected();
        // A 2D axis reads only the x and y rows, so the stored z range is left as it is.
        for (int i = 0; i < (axis.is3D ? 3 : 2); i++) {
            BigDecimal f = parse(from[i], axis.from[i]), t = parse(to[i], axis.to[i]);
            // A range is kept only if from < to and at least one end moved: from 5 to 3 is
            // ignored, and so is from 2 to 2.
            if (f.compareTo(t) < 0 && (f.compareTo(axis.from[i]) != 0 || t.compareTo(axis.to[i]) != 0)) {
                axis.from[i] = f;
                axis.to[i] = t;
                changed = true;
            }
        }
        String[] names = {titles[0].getText(), titles[1].getText(), titles[2].getText()};
        if (!names[0].equals(axis.titleX) || !names[1].equals(axis.titleY) || !names[2].equals(axis.titleZ)) {
            axis.titleX = names[0];
            axis.titleY = names[1];
            axis.titleZ = names[2];
            changed = true;
        }
        // Refilling the fields also puts back any text that was rejected, such as a reversed
        // range.
        updateFx(changed ? RedrawAxis.All : RedrawAxis.None);
    }

    private static BigDecimal parse(TextField field, BigDecimal old) {
        try {
            // The text goes through the calculator's evaluator, so an expression is accepted; the
            // result is read back as a BigDecimal, and any RuntimeException from evaluating or
            // parsing yields the previous value.
            return new BigDecimal(Evaluator.getInstance().evaluate(field.getText()).toString()).stripTrailingZeros();
        } catch (RuntimeException e) {
            return old;
        }
    }
}
