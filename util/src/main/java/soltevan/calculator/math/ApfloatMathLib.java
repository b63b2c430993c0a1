/*
 * Implements MathLib with apfloat numbers at one precision, read from Config when the object is
 * built, or 40 digits when there is no Config. Before arithmetic, pow and most functions, rational
 * operands become floating values at that precision through toApfloat. abs, floor, ceil and round
 * work on the value as given.
 */
package soltevan.calculator.math;

import java.math.RoundingMode;

import org.apfloat.Apfloat;
import org.apfloat.ApfloatMath;
import org.apfloat.Aprational;

import soltevan.calculator.util.Config;

public class ApfloatMathLib implements MathLib<Apfloat> {
    /**
     * Fixed when the object is built, so a later precision change in Config needs a new instance.
     */
    protected final long precision = Config.getInstance() == null ? 40 : Config.getInstance().getPrecision();

    public Apfloat zero() { return new Apfloat(0, precision); }
    /**
     * Goes through Double.toString, so 0.1 becomes the decimal "0.1" and not its binary expansion.
     */
    public Apfloat createNumber(double value) { return createNumber(Double.toString(value)); }
    /**
     * Trims and removes commas, so " 1,234.5" becomes 1234.5.
     */
    public Apfloat createNumber(String text) { return new Apfloat(text.trim().replace(",", ""), precision); }
    public int compare(Apfloat a, Apfloat b) { return a.compareTo(b); }
    public Apfloat add(Apfloat a, Apfloat b) { return arithmetic('+', a, b); }
    public Apfloat subtract(Apfloat a, Apfloat b) { return arithmetic('-', a, b); }
    public Apfloat multiply(Apfloat a, Apfloat b) { return arithmetic('*', a, b); }
    public Apfloat divide(Apfloat a, Apfloat b) { return arithmetic('/', a, b); }
    public Apfloat negate(Apfloat a) { return a.negate(); }

    public Apfloat valueOf(Number value) {
        // An Apfloat, rational or not, passes through unchanged; any other Number is parsed from
        // its text.
        return value instanceof Apfloat a ? a : new Apfloat(value.toString(), precision);
    }

    /** A rational at this precision; apfloat keeps rationals exact, with no precision of their own. */
    protected Apfloat toApfloat(Apfloat a) {
        return a instanceof Aprational q ? q.numerator().precision(precision).divide(q.denominator().precision(precision)) : a;
    }

    protected Apfloat arithmetic(final char op, final Apfloat x, final Apfloat y) {
        final Apfloat a = toApfloat(x), b = toApfloat(y);
        // Any op other than '+', '-' or '*' divides.
        return op == '+' ? a.add(b) : op == '-' ? a.subtract(b) : op == '*' ? a.multiply(b) : a.divide(b);
    }

    public Apfloat pow(Apfloat a, Apfloat b) {
        // An integer power also takes a negative base.
        return b.isInteger() && Math.abs(b.doubleValue()) < 1e15 ? ApfloatMath.pow(toApfloat(a), b.longValue()) : ApfloatMath.pow(toApfloat(a), toApfloat(b));
    }

    public Apfloat constant(String name) {
        // Any name other than "e" gives pi.
        return name.equals("e") ? ApfloatMath.exp(new Apfloat(1, precision)) : ApfloatMath.pi(precision);
    }

    public Apfloat function(String name, Apfloat x) {
        final Apfloat a = toApfloat(x);
        return switch (name) {
            case "sin" -> ApfloatMath.sin(a);
            case "cos" -> ApfloatMath.cos(a);
            case "tan" -> ApfloatMath.tan(a);
            case "asin" -> ApfloatMath.asin(a);
            case "acos" -> ApfloatMath.acos(a);
            case "atan" -> ApfloatMath.atan(a);
            case "sinh" -> ApfloatMath.sinh(a);
            case "cosh" -> ApfloatMath.cosh(a);
            case "tanh" -> ApfloatMath.tanh(a);
            case "sqrt" -> ApfloatMath.sqrt(a);
            case "exp" -> ApfloatMath.exp(a);
            case "ln" -> ApfloatMath.log(a);
            // Base 10 logarithm, computed as log(a, 10).
            case "log" -> ApfloatMath.log(a, new Apfloat(10, precision));
            // These four use x unconverted, so a rational stays exact.
            case "abs" -> ApfloatMath.abs(x);
            case "floor" -> x.floor();
            case "ceil" -> x.ceil();
            // HALF_UP rounds halves away from zero: 2.5 gives 3 and -2.5 gives -3.
            case "round" -> ApfloatMath.roundToInteger(x, RoundingMode.HALF_UP);
            default -> throw new RuntimeException("Unknown function: " + name);
        };
    }
}
