package soltevan.calculator.math;

import java.util.Collections;
import java.util.List;

/**
 * Parses and evaluates equation text over one MathLib.
 */
public class Evaluator<T extends Number> {
    /** The functions of one argument every MathLib has, besides if(c, a, b) and sum(f, k, from, to). */
    public static final List<String> FUNCTIONS = List.of("sin", "cos", "tan", "asin", "acos", "atan", "sinh", "cosh",
            "tanh", "sqrt", "exp", "ln", "log", "abs", "floor", "ceil", "round");
    private static Evaluator<? extends Number> instance;
    private final MathLib<T> math;

    @SuppressWarnings("unchecked")
    public static Evaluator<Number> getInstance() {
        return (Evaluator<Number>) instance;
    }

    public static void setInstance(final Evaluator<? extends Number> evaluator) {
        instance = evaluator;
    }

    public Evaluator(final MathLib<T> math) {
        this.math = math;
    }

    public MathLib<T> getMath() {
        return math;
    }

    /**
     * Evaluates an expression text, with the names other equations define.
     */
    public T evaluate(final String text) {
        return math.valueOf(new MathExpression(text).evaluate(MathExpression.LEFT, Collections.emptyMap(), math));
    }
}
