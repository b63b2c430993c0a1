/*
 * Builds an on-screen keypad and a list of defined names, and both insert text into the equation
 * line that FunctionManager holds as current. When FXML loads the view it calls initialize, which
 * stores the instance, lays out KEYS six to a row and hooks the name list to typeOnClick; Library
 * reuses typeOnClick. updateVarList collects names on the calling thread and hands the finished
 * list to the FX thread.
 */
package soltevan.calculator.gui;

import java.util.*;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.*;
import javafx.scene.layout.*;

import soltevan.calculator.math.*;

public class Keyboard {
    private static Keyboard instance;
    /**
     * Splits on single spaces into 42 keys, seven rows of six, and grid position follows array
     * order; the last entry is the backspace character.
     */
    private static final String[] KEYS = "7 8 9 / ( ) 4 5 6 * ^ sqrt( 1 2 3 - x y 0 . = + z t sin( cos( tan( ln( log( exp( π e θ φ < > abs( , <= >= s \b".split(" ");

    @FXML private GridPane keys;
    @FXML private ListView<String> varList;

    public static Keyboard getInstance() {
        return instance;
    }

    @FXML
    private void initialize() {
        instance = this;
        for (int i = 0; i < KEYS.length; i++) {
            String key = KEYS[i];
            // The label drops a trailing "(" that follows another character, so "sin(" shows "sin"
            // but still types "sin(", while the lone "(" keeps its label.
            Button button = new Button(key.equals("\b") ? "⌫" : key.replaceFirst("(?<=.)\\($", ""));
            // A button that cannot take focus leaves keyboard focus in the equation line when
            // clicked.
            button.setFocusTraversable(false);
            button.setMaxWidth(Double.MAX_VALUE);
            GridPane.setHgrow(button, Priority.ALWAYS);
            button.setOnAction(e -> type(key));
            // Column is i % 6 and row is i / 6, so index 11 ("sqrt(") lands in column 5 of row 1.
            keys.add(button, i % 6, i / 6);
        }
        typeOnClick(varList);
    }

    static void typeOnClick(ListView<String> list) {
        list.setOnMouseClicked(e -> {
            String entry = list.getSelectionModel().getSelectedItem();
            if (entry != null) {
                // Keeps the text up to the first whitespace, or up to and including the first "(":
                // "sin(x)  sine" types "sin(", "pi  3.14159…" types "pi", and "f(x, y)" types
                // "f(".
                type(entry.replaceFirst("\\s.*|(\\().*", "$1"));
            }
        });
    }

    /**
     * Does nothing when no equation line is current.
     */
    public static void type(String text) {
        EquationPanel eqPanel = FunctionManager.getInstance().getCurrentEqPanel();
        if (eqPanel != null) {
            eqPanel.insertTextFx(text);
        }
    }

    /** From any thread. */
    public void updateVarList() {
        FunctionManager manager = FunctionManager.getInstance();
        List<String> names = new ArrayList<>();
        // Iterates over a copy because this may run off the FX thread while the list changes.
        for (EquationPanel eqPanel : new ArrayList<>(manager.getEqPanels())) {
            Function function = manager.get(eqPanel);
            MathExpression eq = function == null ? null : function.getEquation(1);
            if (eq != null && eq.getDefinedName() != null) {
                // A defined function is listed with its parameters, such as "f(x, y)"; a plain
                // definition is listed by name alone.
                names.add(eq.getDefinedName() + (eq.isFunction() ? "(" + String.join(", ", eq.getParameters()) + ")" : ""));
            }
        }
        Platform.runLater(() -> {
            // Skips setAll when the names are unchanged, which leaves the shown list untouched.
            if (!varList.getItems().equals(names)) {
                varList.getItems().setAll(names);
            }
        });
    }
}
