package soltevan.calculator.math;

/**
 * Roots of an equation in one unknown. STUB: the evaluator issue fills it.
 */
public class EquationSolver<T extends Number> {
    private static EquationSolver<? extends Number> instance;

    @SuppressWarnings("unchecked")
    public static EquationSolver<Number> getInstance() {
        return (EquationSolver<Number>) instance;
    }

    public static void setInstance(final EquationSolver<? extends Number> solver) {
        instance = solver;
    }

    public EquationSolver() {
    }
}
