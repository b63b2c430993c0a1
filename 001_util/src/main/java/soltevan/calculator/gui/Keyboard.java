package soltevan.calculator.gui;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

import soltevan.calculator.math.Function;
import soltevan.calculator.math.FunctionManager;
import soltevan.calculator.math.MathExpression;

/**
 * Controller of Keypad.fxml: keys that type into the current equation field, and the names the
 * lines define.
 */
public class Keyboard {
    private static Keyboard instance;
    private static final String[] KEYS = {"7", "8", "9", "/", "(", ")", "4", "5", "6", "*", "^", "sqrt(",
            "1", "2", "3", "-", "x", "y", "0", ".", "=", "+", "z", "t", "sin(", "cos(", "tan(", "ln(", "log(", "exp(",
            "π", "e", "θ", "φ", "<", ">", "abs(", ",", "<=", ">=", "s", "\b"};

    @FXML private GridPane keys;
    @FXML private ListView<String> varList;

    public static Keyboard getInstance() {
        return instance;
    }

    public Keyboard() {
        instance = this;
    }

    @FXML
    private void initialize() {
        for (int i = 0; i < KEYS.length; i++) {
            final String key = KEYS[i];
            final Button button = new Button(key.equals("\b") ? "⌫" : key.length() > 1 && key.endsWith("(") ? key.substring(0, key.length() - 1) : key);
            button.setFocusTraversable(false);
            button.setMaxWidth(Double.MAX_VALUE);
            GridPane.setHgrow(button, Priority.ALWAYS);
            button.setOnAction(e -> type(key));
            keys.add(button, i % 6, i / 6);
        }
        varList.setOnMouseClicked(e -> {
            final String name = varList.getSelectionModel().getSelectedItem();
            if (name != null) {
                type(name.contains("(") ? name.substring(0, name.indexOf('(') + 1) : name);
            }
        });
    }

    /** Types text into the current line's field; "\b" deletes backwards. */
    public static void type(final String text) {
        final EquationPanel eqPanel = FunctionManager.getInstance().getCurrentEqPanel();
        if (eqPanel != null) {
            eqPanel.insertTextFx(text);
        }
    }

    /** The variables and functions the lines define, from any thread. */
    public void updateVarList() {
        final FunctionManager manager = FunctionManager.getInstance();
        final List<String> names = new ArrayList<>();
        for (final EquationPanel eqPanel : new ArrayList<>(manager.getEqPanels())) {
            final Function function = manager.get(eqPanel);
            final MathExpression eq = function == null ? null : function.getEquation(1);
            if (eq != null && eq.getDefinedName() != null) {
                names.add(eq.getDefinedName() + (eq.isFunction() ? "(" + String.join(", ", eq.getParameters()) + ")" : ""));
            }
        }
        Platform.runLater(() -> {
            if (!varList.getItems().equals(names)) {
                varList.getItems().setAll(names);
            }
        });
    }
}
