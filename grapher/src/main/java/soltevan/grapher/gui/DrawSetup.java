/*
 * Lays out and drives the panel that edits the DrawAttributes of the graph currently selected in
 * GraphManager. updateFx copies those attributes into the controls on the FX thread. It swaps the
 * option lists between their 2D and 3D forms and enables only the controls that apply, while the
 * filling flag mutes the handlers that its own writes fire. Every user edit ends in changed, which
 * reads all controls back into the attributes, refills the controls, and has MainPanel refresh the
 * equation panel and the table and then redraw. The constructor stores the controller in a static
 * field, through which MainPanel calls updateFx and reaches the graph/table combo box.
 */
package soltevan.grapher.gui;

import java.util.List;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ComboBoxBase;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

import soltevan.calculator.util.Util;
import soltevan.grapher.math.ColorGradient;
import soltevan.grapher.math.DrawAttributes;
import soltevan.grapher.math.Graph;
import soltevan.grapher.math.GraphManager;
import soltevan.grapher.util.Presets;

/** Controller of DrawSetup.fxml: how the current line is drawn. A change redraws. */
public class DrawSetup {
    private static DrawSetup instance;
    /**
     * The list texts must match the enum constant names, because changed turns them back with
     * valueOf; select also compares these exact lists to decide whether to swap the items.
     */
    private static final List<String> COORDINATES_2D = List.of("Cartesian", "Polar"),
            COORDINATES_3D = List.of("Cartesian", "Cylindrical", "Spherical"),
            STYLES_2D = List.of("Line", "Points"), STYLES_3D = List.of("Surface", "Planes", "Points"),
            DIRECTIONS_2D = List.of("X", "Y"), DIRECTIONS_3D = List.of("X", "Y", "Z");

    @FXML private GridPane pane;
    private final ComboBox<String> graphComboBox1 = new ComboBox<>(), graphComboBox2 = new ComboBox<>(),
            graphComboBox3 = new ComboBox<>(), styleComboBox = new ComboBox<>(), colorTypeComboBox = new ComboBox<>(),
            directionComboBox = new ComboBox<>(), extraColumnComboBox = new ComboBox<>();
    private final CheckBox intersectionCheckBox = new CheckBox("Intersection"), autoReverseCheckBox = new CheckBox("Auto-reverse");
    private final ColorPicker colorFromPicker = new ColorPicker(), colorToPicker = new ColorPicker();
    /**
     * Slider arguments are min, max and start value, so opacity runs from 0.05 to 1 and thickness
     * from 0.5 to 10.
     */
    private final Slider opacitySlider = new Slider(0.05, 1, 0.05), thicknessSlider = new Slider(0.5, 10, 0.5);
    private final TextField tFrom = new TextField(), tTo = new TextField(), sFrom = new TextField(), sTo = new TextField(),
            stepsField = new TextField(), delayField = new TextField();
    /**
     * True while updateFx writes the controls, so changed ignores the events it fires.
     */
    private boolean filling = false;

    public static DrawSetup getInstance() {
        return instance;
    }

    public DrawSetup() {
        instance = this;
    }

    @FXML
    private void initialize() {
        // The last cell of a short row spans the rest.
        Object[][] rows = {{"Graph", graphComboBox1, graphComboBox2, graphComboBox3},
                {"Style", styleComboBox, intersectionCheckBox}, {"Colour", colorTypeComboBox, colorFromPicker, colorToPicker},
                {"Direction", directionComboBox, "Table column", extraColumnComboBox},
                {"Opacity", opacitySlider, "Thickness", thicknessSlider}, {"t from", tFrom, "to", tTo}, {"s from", sFrom, "to", sTo},
                {"Slider steps", stepsField, "Delay (s)", delayField}, {null, autoReverseCheckBox}};
        // For example, the "Style" row has three cells, so the intersection checkbox in column 2
        // spans 4 - 2 = 2 columns; strings become Labels and a null leaves its cell empty.
        for (int row = 0; row < rows.length; row++) {
            for (int column = 0; column < rows[row].length; column++) {
                if (rows[row][column] != null) {
                    pane.add(rows[row][column] instanceof Node node ? node : new Label((String) rows[row][column]), column, row,
                            column == rows[row].length - 1 ? 4 - column : 1, 1);
                }
            }
        }
        // Item positions are read back by index: index 1 of the first box means parametric, index
        // 1 of the third means table, and the colour and extra-column indexes are enum ordinals,
        // so their order must follow the enums.
        graphComboBox1.getItems().setAll("Equation", "Parametric");
        graphComboBox3.getItems().setAll("Graph", "Table");
        colorTypeComboBox.getItems().setAll("Single", "Double", "Multi");
        extraColumnComboBox.getItems().setAll("None", "Label", "4D", "Colour index");
        intersectionCheckBox.setOnAction(e -> changed());
        autoReverseCheckBox.setOnAction(e -> changed());
        // ColorPicker is also a ComboBoxBase, so both pickers share the combo boxes' action
        // handler and width setting.
        for (ComboBoxBase<?> box : List.of(graphComboBox1, graphComboBox2, graphComboBox3, styleComboBox,
                colorTypeComboBox, directionComboBox, extraColumnComboBox, colorFromPicker, colorToPicker)) {
            box.setOnAction(e -> changed());
            box.setMaxWidth(Double.POSITIVE_INFINITY);
        }
        Presets.getInstance().addColorPicker(colorFromPicker);
        Presets.getInstance().addColorPicker(colorToPicker);
        opacitySlider.valueProperty().addListener(o -> changed());
        thicknessSlider.valueProperty().addListener(o -> changed());
        for (TextField field : List.of(tFrom, tTo, sFrom, sTo, stepsField, delayField)) {
            field.setPrefColumnCount(5);
            field.setOnAction(e -> changed());
            // On any focus change, a commit happens only if the text differs from the one last
            // filled in (kept as userData), so simply tabbing through the fields does not redraw.
            field.focusedProperty().addListener((o, was, is) -> {
                if (!field.getText().equals(field.getUserData())) changed();
            });
        }
        updateFx();
    }

    public void updateFx() {
        updateFx(true);
    }

    /**
     * Controls from the current line, without redrawing. After a draw pass (all false) the text
     * field being typed in is left alone. MainPanel.syncSheet calls it from the draw worker.
     */
    public void updateFx(boolean all) {
        // Calls from other threads, such as the draw worker, are re-posted to the FX thread.
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> updateFx(all));
            return;
        }
        Graph graph = GraphManager.getInstance().getCurrentGraph();
        DrawAttributes a = graph == null ? null : graph.drawAttributes;
        // The pane is disabled when there is no current graph or its type is None; a None graph is
        // still filled in below, and only a missing one returns.
        pane.setDisable(a == null || a.isNone());
        if (a == null) {
            return;
        }
        // Set before any control is written and cleared in finally, so an exception cannot leave
        // changed muted.
        filling = true;
        try {
            boolean is3D = a.is3D();
            graphComboBox1.getSelectionModel().select(a.isParametric() ? 1 : 0);
            select(graphComboBox2, is3D ? COORDINATES_3D : COORDINATES_2D, a.coordinates.name());
            graphComboBox3.getSelectionModel().select(a.isTable() ? 1 : 0);
            select(styleComboBox, is3D ? STYLES_3D : STYLES_2D, a.style.name());
            intersectionCheckBox.setSelected(a.intersection);
            colorTypeComboBox.getSelectionModel().select(a.colorType.ordinal());
            colorFromPicker.setValue(a.getColorFrom());
            colorToPicker.setValue(a.getColorTo());
            // in 2D, Z draws along y as Y does
            select(directionComboBox, is3D ? DIRECTIONS_3D : DIRECTIONS_2D, is3D || a.colorDirection != DrawAttributes.ColorDirection.Z ? a.colorDirection.name() : "Y");
            extraColumnComboBox.getSelectionModel().select(a.extraColumn.ordinal());
            opacitySlider.setValue(a.opacity);
            thicknessSlider.setValue(a.thickness);
            String[] texts = {a.paramFrom[0], a.paramTo[0], a.paramFrom[1], a.paramTo[1],
                    String.valueOf(a.sliderSteps), String.valueOf(DrawAttributes.sliderDelay)};
            TextField[] fields = {tFrom, tTo, sFrom, sTo, stepsField, delayField};
            for (int i = 0; i < fields.length; i++) {
                // With all false, a field that has focus keeps the text being typed, and only the
                // others are refreshed.
                if (all || !fields[i].isFocused()) {
                    fields[i].setText(texts[i]);
                    fields[i].setUserData(texts[i]);
                }
            }
            autoReverseCheckBox.setSelected(!a.notAutoReverse);
            boolean isGraph = a.isGraph();
            // Graph controls are usable only for graph types; the second colour and the direction
            // need a non-single colour, the extra column needs a table, t needs parametric, s
            // needs parametric 3D, and the slider fields need a slider line.
            Util.setEnable(isGraph, new Node[]{graphComboBox1, graphComboBox2, graphComboBox3, styleComboBox,
                    intersectionCheckBox, colorTypeComboBox, colorFromPicker, opacitySlider, thicknessSlider});
            Util.setEnable(isGraph && !a.isColorSingle(), new Node[]{colorToPicker, directionComboBox});
            Util.setEnable(isGraph && a.isTable(), new Node[]{extraColumnComboBox});
            Util.setEnable(isGraph && a.isParametric(), new Node[]{tFrom, tTo});
            Util.setEnable(isGraph && a.isParametric() && is3D, new Node[]{sFrom, sTo});
            Util.setEnable(a.isSlider(), new Node[]{stepsField, delayField, autoReverseCheckBox});
        } finally {
            filling = false;
        }
    }

    /**
     * The items are replaced only when they differ from the wanted list; a value missing from the
     * list falls back to the first item, so "Polar" becomes "Cartesian" once the 3D list is in
     * place.
     */
    private static void select(ComboBox<String> box, List<String> items, String value) {
        if (!box.getItems().equals(items)) {
            box.getItems().setAll(items);
        }
        box.setValue(items.contains(value) ? value : items.get(0));
    }

    /**
     * MainPanel.convertGraphToTableFx selects "Table" through this box.
     */
    public ComboBox<String> getGraphComboBox3() {
        return graphComboBox3;
    }

    private void changed() {
        Graph graph = GraphManager.getInstance().getCurrentGraph();
        // Events fired while updateFx fills the controls, or with no current graph, are dropped.
        if (filling || graph == null) {
            return;
        }
        DrawAttributes a = graph.drawAttributes;
        boolean table = graphComboBox3.getSelectionModel().getSelectedIndex() == 1;
        // The table switch runs first, and only when the selection differs from the current state,
        // before the other fields are read.
        if (table != a.isTable()) {
            a.switchTableAttributes(table, true);
        }
        a.parametric = graphComboBox1.getSelectionModel().getSelectedIndex() == 1;
        // valueOf needs the shown text to equal a constant name exactly; the 2D and 3D lists are
        // built that way.
        a.coordinates = DrawAttributes.Coordinates.valueOf(graphComboBox2.getValue());
        a.style = DrawAttributes.Style.valueOf(styleComboBox.getValue());
        a.intersection = intersectionCheckBox.isSelected();
        // The selection index is used directly as the enum ordinal.
        DrawAttributes.ColorType colorType = DrawAttributes.ColorType.values()[colorTypeComboBox.getSelectionModel().getSelectedIndex()];
        // The default gradients are loaded only when switching into Multi, so gradients that are
        // already set survive other edits.
        if (colorType == DrawAttributes.ColorType.Multi && a.colorType != colorType) {
            a.colorGradients = DrawAttributes.defaultGradients();
        }
        a.colorType = colorType;
        a.colorFrom = new ColorGradient.SerializableColor(colorFromPicker.getValue());
        a.colorTo = new ColorGradient.SerializableColor(colorToPicker.getValue());
        a.colorDirection = DrawAttributes.ColorDirection.valueOf(directionComboBox.getValue());
        a.extraColumn = DrawAttributes.ExtraColumn.values()[extraColumnComboBox.getSelectionModel().getSelectedIndex()];
        while (a.isTableLabel() && a.labels.size() < a.coords.size()) a.labels.add(""); // one label a row
        a.opacity = opacitySlider.getValue();
        a.thickness = thicknessSlider.getValue();
        // The parameter texts are stored as typed, without any check here.
        a.paramFrom = new String[]{tFrom.getText(), sFrom.getText()};
        a.paramTo = new String[]{tTo.getText(), sTo.getText()};
        try {
            // Both numbers are parsed in one try, so a bad steps text also leaves the delay
            // unchanged. Steps are at least 1 and the delay is at least 0; sliderDelay is static
            // and so shared by every graph.
            a.sliderSteps = Math.max(1, Integer.parseInt(stepsField.getText().trim()));
            DrawAttributes.sliderDelay = Math.max(0, Double.parseDouble(delayField.getText().trim()));
        } catch (NumberFormatException e) {
            // the field gets its value back below
        }
        a.notAutoReverse = !autoReverseCheckBox.isSelected();
        // Refilling with all true puts rejected numbers back into their fields and reapplies the
        // enable rules.
        updateFx(true);
        MainPanel.getInstance().updateEqPanel(graph.getEqPanel());
        MainPanel.getInstance().updateTable();
        MainPanel.getInstance().draw(MainPanel.EVENT_DRAW_SETUP);
    }
}
