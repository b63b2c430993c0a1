package soltevan.calculator.math;

/**
 * The arithmetic of one kind of number.
 */
public interface MathLib<T extends Number> {
    T zero();
    T createNumber(double value);
    /** NumberFormatException when the text is not a number. */
    T createNumber(String text);
    /** Any number (a caller's variable) as this kind. */
    T valueOf(Number value);
    int compare(T a, T b);
    T add(T a, T b);
    T subtract(T a, T b);
    T multiply(T a, T b);
    T divide(T a, T b);
    T pow(T a, T b);
    T negate(T a);
    /** "pi" or "e". */
    T constant(String name);
    /** One of Evaluator.FUNCTIONS applied to a. */
    T function(String name, T a);
}
