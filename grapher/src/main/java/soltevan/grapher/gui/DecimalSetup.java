/*
 * Binds the number-format controls of the Settings tab to the calculator Config. initialize fills
 * the scientific choices and loads the controls from Config, and only then attaches the spinner
 * listeners. updateFx loads the controls again; the updating flag keeps its own writes from being
 * sent back. handleChange, which is also exposed to FXML, copies every control into Config and
 * asks MainPanel to recompute.
 */
package soltevan.grapher.gui;

import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Spinner;

import soltevan.calculator.util.Config;

/** The Settings tab: how Util.roundCalResult shows numbers. */
public class DecimalSetup {
    private static DecimalSetup instance;

    @FXML private CheckBox limit, fix, comma, fraction;
    @FXML private Spinner<Integer> places, maxE;
    @FXML private ChoiceBox<String> scientific;
    /**
     * True while updateFx writes the controls, so the listeners this sets off return without
     * touching Config.
     */
    private boolean updating;

    public static DecimalSetup getInstance() {
        return instance;
    }

    @FXML
    private void initialize() {
        instance = this;
        scientific.getItems().setAll("Never", "Past max exponent", "Always");
        // The controls are loaded before the spinner listeners are attached, so the first fill
        // does not trigger a recompute.
        updateFx();
        places.valueProperty().addListener((o, a, b) -> handleChange());
        maxE.valueProperty().addListener((o, a, b) -> handleChange());
    }

    /** The controls from Config (after a reset of all settings). */
    public void updateFx() {
        final Config config = Config.getInstance();
        updating = true;
        limit.setSelected(config.isLimitDecimalPlaces());
        places.getValueFactory().setValue(config.getDecimalPlaces());
        fix.setSelected(config.isFixDecimalPlaces());
        // The choice index is the stored scientific mode: 0 Never, 1 Past max exponent, 2 Always.
        scientific.getSelectionModel().select(config.getShowScientific());
        maxE.getValueFactory().setValue(config.getScientificMaxE());
        comma.setSelected(config.isComma());
        fraction.setSelected(config.isFraction());
        updating = false;
    }

    @FXML
    private void handleChange() {
        if (updating) {
            return;
        }
        final Config config = Config.getInstance();
        config.setLimitDecimalPlaces(limit.isSelected());
        config.setDecimalPlaces(places.getValue());
        config.setFixDecimalPlaces(fix.isSelected());
        // The index is -1 when nothing is chosen, and that is stored as 0.
        config.setShowScientific(Math.max(0, scientific.getSelectionModel().getSelectedIndex()));
        config.setScientificMaxE(maxE.getValue());
        config.setComma(comma.isSelected());
        // setFraction is called only when the value actually differs.
        if (fraction.isSelected() != config.isFraction()) {
            config.setFraction(fraction.isSelected());
        }
        MainPanel.getInstance().recompute();
    }
}
