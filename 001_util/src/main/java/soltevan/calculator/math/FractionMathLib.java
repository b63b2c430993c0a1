package soltevan.calculator.math;

import java.math.BigDecimal;

import org.apfloat.Apfloat;
import org.apfloat.Apint;
import org.apfloat.AprationalMath;
import org.apfloat.Aprational;

/**
 * Exact fractions (Aprational); what has no exact result falls back to apfloat.
 */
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
        return d == null ? new Aprational(s) : d.scale() <= 0 ? new Apint(d.toBigInteger().toString())
                : new Aprational(d.unscaledValue() + "/" + BigDecimal.TEN.pow(d.scale()).toBigInteger());
    }

    @Override
    public Apfloat add(Apfloat a, Apfloat b) {
        return a instanceof Aprational p && b instanceof Aprational q ? p.add(q) : super.add(a, b);
    }

    @Override
    public Apfloat subtract(Apfloat a, Apfloat b) {
        return a instanceof Aprational p && b instanceof Aprational q ? p.subtract(q) : super.subtract(a, b);
    }

    @Override
    public Apfloat multiply(Apfloat a, Apfloat b) {
        return a instanceof Aprational p && b instanceof Aprational q ? p.multiply(q) : super.multiply(a, b);
    }

    @Override
    public Apfloat divide(Apfloat a, Apfloat b) {
        return a instanceof Aprational p && b instanceof Aprational q ? p.divide(q) : super.divide(a, b);
    }

    @Override
    public Apfloat pow(Apfloat a, Apfloat b) {
        return a instanceof Aprational p && b instanceof Aprational q && q.isInteger() && Math.abs(q.doubleValue()) < 1e6
                ? AprationalMath.pow(p, q.longValue()) : super.pow(a, b);
    }
}
