/*
 * Fills a list with built-in functions and constants and lets a click type the clicked entry
 * through Keyboard.typeOnClick.
 */
package soltevan.calculator.gui;

import javafx.fxml.FXML;
import javafx.scene.control.ListView;

public class Library {
    /**
     * Each entry is the call or name, then two spaces, then a description; typeOnClick relies on
     * the first "(" or whitespace to cut out what gets typed.
     */
    private static final String[] ENTRIES = {"sin(x)  sine (radians)", "cos(x)  cosine", "tan(x)  tangent",
            "asin(x)  inverse sine", "acos(x)  inverse cosine", "atan(x)  inverse tangent",
            "sinh(x)  hyperbolic sine", "cosh(x)  hyperbolic cosine", "tanh(x)  hyperbolic tangent",
            "sqrt(x)  square root", "exp(x)  e to the power x", "ln(x)  natural logarithm",
            "log(x)  base 10 logarithm", "abs(x)  absolute value", "floor(x)  round down", "ceil(x)  round up",
            "round(x)  nearest integer", "if(condition, then, else)  one branch by the condition",
            "sum(expression, k, from, to)  the sum over k", "pi  3.14159…", "e  2.71828…"};

    @FXML private ListView<String> list;

    @FXML
    private void initialize() {
        list.getItems().setAll(ENTRIES);
        Keyboard.typeOnClick(list);
    }
}
