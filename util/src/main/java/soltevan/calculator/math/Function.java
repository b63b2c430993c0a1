/*
 * Holds the up to three parsed equation fields of one EquationPanel line and the result shown for
 * it. parse() reads the field texts from the panel and rebuilds a field's MathExpression only when
 * its text changed, keeping a parse error message per field. calculate() then uses only the first
 * field: it evaluates a plain expression, solves or tests a relation, or shows nothing for a
 * comment or definition. Call parse() before calculate(), which reads only the stored trees and
 * errors.
 */
package soltevan.calculator.math;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import soltevan.calculator.gui.EquationPanel;
import soltevan.calculator.util.Util;

public class Function {
    protected final EquationPanel eqPanel;
    /**
     * Index 0 to 2 hold fields 1 to 3 of the panel, while getEquation and getText count from 1.
     */
    protected final MathExpression[] equations = new MathExpression[3];
    protected final String[] texts = new String[3];
    protected final String[] errors = new String[3];
    protected String result;

    public Function(final EquationPanel eqPanel) {
        this.eqPanel = eqPanel;
    }

    public EquationPanel getEqPanel() {
        return eqPanel;
    }

    protected String getText(final int i) {
        return eqPanel.getEqText(i);
    }

    /** Parses the texts of the fields; a field that is blank or not valid gives null. */
    public void parse() {
        for (int i = 0; i < 3; i++) {
            final String text = getText(i + 1);
            // A null text never matches here, so it is always reset; an unchanged text also keeps
            // its stored error.
            if (text != null && text.equals(texts[i])) {
                continue; // unchanged: keep the tree
            }
            texts[i] = text;
            result = i == 0 ? null : result; // calculate() sets it again if the line is no graph
            equations[i] = null;
            errors[i] = null;
            try {
                equations[i] = text == null || text.isBlank() ? null : new MathExpression(text);
            } catch (RuntimeException e) {
                errors[i] = e.getMessage();
            }
        }
    }

    public MathExpression getEquation(final int i) {
        return equations[i - 1];
    }

    /** The result of a line that is no graph: a value, solutions, nothing, or an error. */
    public void calculate() {
        final MathExpression eq = equations[0];
        try {
            if (errors[0] != null) {
                result = "Error: " + errors[0];
            } else if (eq == null || eq.isComment() || eq.getDefinedName() != null) {
                result = null;
            } else if (eq.getRelation() != null) {
                result = solve(eq);
            } else {
                final Number value = eq.evaluate(MathExpression.LEFT, Map.of());
                // Only a Double can be NaN or infinite here; other number kinds go straight to
                // rounding.
                if (value instanceof Double d && !Double.isFinite(d)) {
                    throw new ArithmeticException(d.isNaN() ? "Undefined result" : "Infinite result (division by zero?)");
                }
                result = Util.roundCalResult(value);
            }
        } catch (CancelException e) {
            // Rethrown so that a cancelled calculation is not turned into an "Error:" result by
            // the catch below.
            throw e;
        } catch (RuntimeException e) {
            result = "Error: " + (e.getMessage() == null ? e.toString() : e.getMessage());
        }
        eqPanel.setResultText(result == null ? "" : result);
    }

    /** For "=", the roots in the one name no line defines, or else the one variable used; or whether it holds. */
    private String solve(final MathExpression eq) {
        final FunctionManager manager = FunctionManager.getInstance();
        final List<String> unknown = new ArrayList<>(), variables = new ArrayList<>();
        for (final String name : eq.getNames()) {
            // A name that some line defines as a variable is a variable; a name that is neither a
            // defined variable nor a defined function is unknown; defined functions are dropped.
            if (manager.getDefinition(name, -1) != null) {
                variables.add(name);
            } else if (!manager.isFunction(name)) {
                unknown.add(name);
            }
        }
        // Undefined names win: for "x + a = 3" where a line defines a and none defines x, x is
        // solved for; the defined variables are used only when no name is undefined.
        final List<String> names = unknown.isEmpty() ? variables : unknown;
        if (names.isEmpty() || !eq.getRelation().equals("=")) {
            // With no names, or a relation other than =, the line is only tested and gives true or
            // false.
            return String.valueOf(eq.holds());
        } else if (names.size() > 1) {
            throw new RuntimeException("More than one unknown: " + String.join(", ", names));
        }
        final List<Number> roots = EquationSolver.getInstance().solve(eq, names.get(0), new HashMap<>());
        return roots.isEmpty() ? "No solution" : names.get(0) + " = " + roots.stream().map(Util::roundCalResult).collect(Collectors.joining(", "));
    }

    public String getResult() {
        return result;
    }
}
