package soltevan.calculator.math;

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
    T constant(String name);
    T function(String name, T a);
}
