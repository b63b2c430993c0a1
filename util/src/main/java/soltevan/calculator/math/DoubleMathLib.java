/*
 * Implements MathLib with plain doubles, using the same function names as ApfloatMathLib;
 * EquationSolver uses it for its fast grid scan and for bisection when fractions are active.
 */
package soltevan.calculator.math;

public class DoubleMathLib implements MathLib<Double> {
    public Double zero() { return 0.0; }
    public Double createNumber(double value) { return value; }
    /**
     * Removes commas before parsing, so "1,000" gives 1000.0; other bad text makes parseDouble
     * throw NumberFormatException.
     */
    public Double createNumber(String text) { return Double.parseDouble(text.trim().replace(",", "")); }
    public Double valueOf(Number value) { return value instanceof Double d ? d : value.doubleValue(); }
    public int compare(Double a, Double b) { return Double.compare(a, b); }
    public Double add(Double a, Double b) { return a + b; }
    public Double subtract(Double a, Double b) { return a - b; }
    public Double multiply(Double a, Double b) { return a * b; }
    public Double divide(Double a, Double b) { return a / b; }
    public Double pow(Double a, Double b) { return Math.pow(a, b); }
    public Double negate(Double a) { return -a; }
    /**
     * Any name other than "e" gives π.
     */
    public Double constant(String name) { return name.equals("e") ? Math.E : Math.PI; }

    public Double function(String name, Double a) {
        return switch (name) {
            case "sin" -> Math.sin(a);
            case "cos" -> Math.cos(a);
            case "tan" -> Math.tan(a);
            case "asin" -> Math.asin(a);
            case "acos" -> Math.acos(a);
            case "atan" -> Math.atan(a);
            case "sinh" -> Math.sinh(a);
            case "cosh" -> Math.cosh(a);
            case "tanh" -> Math.tanh(a);
            case "sqrt" -> Math.sqrt(a);
            case "exp" -> Math.exp(a);
            case "ln" -> Math.log(a);
            // "log" is base 10 here and "ln" is the natural logarithm.
            case "log" -> Math.log10(a);
            case "abs" -> Math.abs(a);
            case "floor" -> Math.floor(a);
            case "ceil" -> Math.ceil(a);
            // Math.round rounds halves upward, so -2.5 gives -2 where ApfloatMathLib gives -3, and
            // NaN gives 0.
            case "round" -> (double) Math.round(a);
            default -> throw new RuntimeException("Unknown function: " + name);
        };
    }
}
