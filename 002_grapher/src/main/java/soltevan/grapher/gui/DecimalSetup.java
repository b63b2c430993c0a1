package soltevan.grapher.gui;

/**
 * Controller of Decimal.fxml, the Settings tab. STUB: the evaluator issue fills it.
 */
public class DecimalSetup {
}
