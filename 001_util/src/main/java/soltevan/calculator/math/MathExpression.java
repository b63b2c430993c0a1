package soltevan.calculator.math;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One parsed equation line: an expression, or two sides joined by = < > <= >=.
 * STUB: the evaluator issue fills it.
 */
public class MathExpression {
    public static final int LEFT = 0, RIGHT = 1;
    private final String text;

    /**
     * Parses text; a RuntimeException with a message for the user when it is not valid.
     */
    public MathExpression(final String text) {
        this.text = text;
    }

    public static boolean isComment(final String text) {
        return text != null && text.trim().startsWith("#");
    }

    /** f(x, ...) = ...: the line defines a function. */
    public boolean isFunction() {
        return false;
    }

    /** "=", "<", ">", "<=", ">=", or null for a plain expression. */
    public String getRelation() {
        return null;
    }

    /** The variable or function this line defines (a in "a = 2", f in "f(x) = x^2"), or null. */
    public String getDefinedName() {
        return null;
    }

    /** The parameters of a function definition. */
    public List<String> getParameters() {
        return Collections.emptyList();
    }

    /** Every name the line uses (variables and called functions), but a function's parameters. */
    public Set<String> getNames() {
        return Collections.emptySet();
    }

    /** Whether a side (LEFT or RIGHT) uses the name. */
    public boolean uses(final int side, final String name) {
        return false;
    }

    /** Whether a side is that name alone, like y in "y = x^2". */
    public boolean isName(final int side, final String name) {
        return false;
    }

    /**
     * Evaluates a side (LEFT, or RIGHT; a plain expression is its LEFT side) with the given
     * variable values and the names other lines define.
     */
    public Number evaluate(final int side, final Map<String, Number> variables) {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public String toString() {
        return text;
    }
}
