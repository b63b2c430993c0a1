package soltevan.calculator.math;

import java.util.Map;

/**
 * Parses and evaluates equation text over one MathLib. STUB: the evaluator issue fills it.
 */
public class Evaluator<T extends Number> {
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
        return math.createNumber(text);
    }
}
