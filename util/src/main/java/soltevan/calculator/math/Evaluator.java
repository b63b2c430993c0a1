/*
 * Holds one MathLib and evaluates a line of text with it. A single static instance is installed
 * through setInstance and read through getInstance by the rest of the code, which casts it to
 * Evaluator<Number> whatever number kind it was built with.
 */
package soltevan.calculator.math;

import java.util.List;
import java.util.Map;

public record Evaluator<T extends Number>(MathLib<T> math) {
    /** The functions of one argument every MathLib has, besides if(c, a, b) and sum(f, k, from, to). */
    public static final List<String> FUNCTIONS = List.of("sin", "cos", "tan", "asin", "acos", "atan", "sinh", "cosh",
            "tanh", "sqrt", "exp", "ln", "log", "abs", "floor", "ceil", "round");
    private static Evaluator<? extends Number> instance;

    @SuppressWarnings("unchecked")
    public static Evaluator<Number> getInstance() {
        return (Evaluator<Number>) instance;
    }

    public static void setInstance(final Evaluator<? extends Number> evaluator) {
        instance = evaluator;
    }

    public MathLib<T> getMath() {
        return math;
    }

    public T evaluate(final String text) {
        // Parses the text afresh on each call, evaluates its LEFT side with no variables in this
        // MathLib, and passes the result through valueOf so the caller gets T.
        return math.valueOf(new MathExpression(text).evaluate(MathExpression.LEFT, Map.of(), math));
    }
}
