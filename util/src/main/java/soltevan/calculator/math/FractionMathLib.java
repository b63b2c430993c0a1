/*
 * Keeps numbers as exact fractions where it can. Number text becomes an Apint or an Aprational,
 * the four operations stay exact when both operands are rational, and integer powers are computed
 * exactly. Every other case goes to the ApfloatMathLib methods it extends.
 */
package soltevan.calculator.math;

import java.math.BigDecimal;

import org.apfloat.Apfloat;
import org.apfloat.Apint;
import org.apfloat.AprationalMath;
import org.apfloat.Aprational;

/** Exact fractions (Aprational); what has no exact result falls back to apfloat. */
public class FractionMathLib extends ApfloatMathLib {
    private static final Apint ZERO = new Apint(0);

    @Override
    public Apfloat zero() {
        return ZERO;
    }

    @Override
    public Apfloat createNumber(String text) {
        final String s = text.trim().replace(",", "");
        final BigDecimal d = s.contains("/") ? null : new BigDecimal(s);
        // Commas are removed first; "1.25" has scale 2 and unscaled value 125, giving 125/100, "3"
        // or "1E3" has scale 0 or less and becomes an Apint, and text with a slash goes to
        // Aprational as it is.
        return d == null ? new Aprational(s) : d.scale() <= 0 ? new Apint(d.toBigInteger())
                : new Aprational(d.unscaledValue() + "/1" + "0".repeat(d.scale()));
    }

    @Override
    protected Apfloat arithmetic(final char op, final Apfloat a, final Apfloat b) {
        if (!(a instanceof Aprational p && b instanceof Aprational q)) {
            return super.arithmetic(op, a, b);
        }
        return op == '+' ? p.add(q) : op == '-' ? p.subtract(q) : op == '*' ? p.multiply(q) : p.divide(q);
    }

    @Override
    public Apfloat pow(Apfloat a, Apfloat b) {
        // Exact only for an integer exponent below a million in magnitude; an exponent such as 1/2
        // or 2000000 goes to super.pow.
        return a instanceof Aprational p && b instanceof Aprational q && q.isInteger() && Math.abs(q.doubleValue()) < 1e6
                ? AprationalMath.pow(p, q.longValue()) : super.pow(a, b);
    }
}
