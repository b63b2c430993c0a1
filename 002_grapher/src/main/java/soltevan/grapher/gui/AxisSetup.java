package soltevan.grapher.gui;

import java.math.BigDecimal;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;

import soltevan.calculator.math.Evaluator;
import soltevan.grapher.math.Axis;
import soltevan.grapher.math.Axis2D;
import soltevan.grapher.math.Axis3D;
import soltevan.grapher.math.AxisAttributes;

/**
 * Controller of AxisSetup.fxml: the range, titles and centre axis of the sheet shown.
 */
public class AxisSetup {
    private static AxisSetup instance;

    @FXML private TextField xFrom, xTo, xTitle, yFrom, yTo, yTitle, zFrom, zTo, zTitle;
    @FXML private CheckBox centerAxis;
    private TextField[] from, to, titles;

    public static AxisSetup getInstance() {
        return instance;
    }

    public AxisSetup() {
        instance = this;
    }

    @FXML
    private void initialize() {
        from = new TextField[]{xFrom, yFrom, zFrom};
        to = new TextField[]{xTo, yTo, zTo};
        titles = new TextField[]{xTitle, yTitle, zTitle};
        for (final TextField[] fields : new TextField[][]{from, to, titles}) {
            for (final TextField field : fields) {
                field.setOnAction(e -> handleChange());
                field.focusedProperty().addListener((observable, was, is) -> {
                    if (!is) {
                        handleChange();
                    }
                });
            }
        }
    }

    /** Fields from the axes, then all graphs again; from any thread. */
    public void update() {
        Platform.runLater(() -> updateFx(RedrawAxis.All));
    }

    public void updateFx(final RedrawAxis redrawAxis) {
        final AxisAttributes axis = Axis.getCurrentAxis().getAxisAttributes();
        final String[] names = {axis.getTitleX(), axis.getTitleY(), axis.getTitleZ()};
        for (int i = 0; i < 3; i++) {
            from[i].setText(axis.from[i].stripTrailingZeros().toPlainString());
            to[i].setText(axis.to[i].stripTrailingZeros().toPlainString());
            titles[i].setText(names[i]);
            from[i].setDisable(i == 2 && !axis.is3D);
            to[i].setDisable(i == 2 && !axis.is3D);
            titles[i].setDisable(i == 2 && !axis.is3D);
        }
        centerAxis.setSelected(axis.centerAxis);
        if (redrawAxis != RedrawAxis.None) {
            Axis2D.instance.drawBackground();
            Axis3D.instance.drawAxes();
        }
        if (redrawAxis == RedrawAxis.All) {
            MainPanel.getInstance().recompute();
        }
    }

    /** A range is taken when its from is below its to; a field that is no number gets its value back. */
    @FXML
    private void handleChange() {
        final AxisAttributes axis = Axis.getCurrentAxis().getAxisAttributes();
        boolean changed = axis.centerAxis != centerAxis.isSelected();
        axis.centerAxis = centerAxis.isSelected();
        for (int i = 0; i < (axis.is3D ? 3 : 2); i++) {
            final BigDecimal f = parse(from[i], axis.from[i]), t = parse(to[i], axis.to[i]);
            if (f.compareTo(t) < 0 && (f.compareTo(axis.from[i]) != 0 || t.compareTo(axis.to[i]) != 0)) {
                axis.from[i] = f;
                axis.to[i] = t;
                changed = true;
            }
        }
        final String[] names = {xTitle.getText(), yTitle.getText(), zTitle.getText()};
        if (!names[0].equals(axis.titleX) || !names[1].equals(axis.titleY) || !names[2].equals(axis.titleZ)) {
            axis.titleX = names[0];
            axis.titleY = names[1];
            axis.titleZ = names[2];
            changed = true;
        }
        updateFx(changed ? RedrawAxis.All : RedrawAxis.None);
    }

    private static BigDecimal parse(final TextField field, final BigDecimal old) {
        try {
            return new BigDecimal(Evaluator.getInstance().evaluate(field.getText()).toString()).stripTrailingZeros();
        } catch (RuntimeException e) {
            return old;
        }
    }
}
