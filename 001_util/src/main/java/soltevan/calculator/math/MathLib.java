package soltevan.calculator.math;

/**
 * The arithmetic of one kind of number. STUB: members are filled by the evaluator issue.
 */
public interface MathLib<T extends Number> {
    T zero();
    T createNumber(double value);
    T createNumber(String text);
    int compare(T a, T b);
    T add(T a, T b);
    T subtract(T a, T b);
    T multiply(T a, T b);
    T divide(T a, T b);
    T pow(T a, T b);
}
