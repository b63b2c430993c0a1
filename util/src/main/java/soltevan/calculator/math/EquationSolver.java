/*
 * Finds the roots of an equation's left side minus its right side in one variable. The
 * process-wide solver is stored with setInstance and read with getInstance. solve walks Config's
 * range in doubles and records exact zeros. When two neighbouring points change sign, solve
 * bisects between them in the current MathLib. f evaluates one point: it checks for cancellation,
 * writes the value into the caller's vars map, and turns failures and non-finite values into null.
 */
package soltevan.calculator.math;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import soltevan.calculator.util.Config;

public class EquationSolver<T extends Number> {
    private static EquationSolver<? extends Number> instance;

    @SuppressWarnings("unchecked")
    public static EquationSolver<Number> getInstance() {
        return (EquationSolver<Number>) instance;
    }

    public static void setInstance(final EquationSolver<? extends Number> solver) {
        instance = solver;
    }

    /** Roots of eq in name over Config's range, ascending: a grid in doubles (fast), bisection in the MathLib (doubles for fractions: a root is seldom one). */
    @SuppressWarnings("unchecked")
    public List<Number> solve(final MathExpression eq, final String name, final Map<String, Number> vars) {
        final MathLib<Number> lib = Evaluator.getInstance().getMath(), d = (MathLib<Number>) (MathLib<?>) new DoubleMathLib();
        // When a FractionMathLib is current, bisection runs in doubles too.
        final MathLib<Number> m = (Object) lib instanceof FractionMathLib ? d : lib;
        final Config config = Config.getInstance();
        final List<Number> roots = new ArrayList<>();
        // Before the first point, a is null and fa is NaN, so NaN * fb is never below 0; no
        // bisection starts there and a is never read while null.
        BigDecimal a = null;
        double fa = Double.NaN;
        // Steps with BigDecimal so decimal steps land exactly: from -1 by 0.1 reaches 0 with no
        // drift. The end of the range is included.
        for (BigDecimal b = config.getSolveEquationRangeFrom(); b.compareTo(config.getSolveEquationRangeTo()) <= 0; b = b.add(config.getSolveEquationStepSize())) {
            final Number y = f(eq, name, vars, d, b.doubleValue());
            final double fb = y == null ? Double.NaN : y.doubleValue();
            // A failed point gives NaN, which breaks the sign chain. After an exact zero, fa is 0,
            // so the next step cannot bisect from the same point.
            if (fb == 0) {
                roots.add(lib.createNumber(b.toPlainString()));
            } else if (fa * fb < 0) {
                Number lo = m.createNumber(a.toPlainString()), hi = m.createNumber(b.toPlainString()), mid = lo, fmid = null;
                // Halves the interval four times per digit of precision; precision 34 allows 136
                // halvings unless a midpoint is an exact zero.
                for (int i = config.getMathContext().getPrecision() * 4; i > 0; i--) {
                    mid = m.divide(m.add(lo, hi), m.createNumber(2));
                    fmid = f(eq, name, vars, m, mid);
                    // A failed evaluation counts as 0 and ends the loop, and then the null fmid
                    // keeps that midpoint out of the roots.
                    final int sign = fmid == null ? 0 : m.compare(fmid, m.zero());
                    if (sign == 0) {
                        break;
                    } else if (sign * fa > 0) {
                        lo = mid;
                    } else {
                        hi = mid;
                    }
                }
                // A pole (1/x) also changes sign; there the value grows instead of vanishing.
                if (fmid != null && Math.abs(fmid.doubleValue()) <= Math.max(Math.abs(fa), Math.abs(fb))) {
                    // For 1/x with fa = -10 and fb = 10, midpoints near 0 give values far above 10
                    // and are dropped.
                    roots.add(mid);
                }
            }
            a = b;
            fa = fb;
        }
        return roots;
    }

    private static Number f(final MathExpression eq, final String name, final Map<String, Number> vars, final MathLib<Number> m, final Number value) {
        // Checked before every evaluation, so a cancel also stops solving in the middle of a
        // bisection.
        BigMath.checkCancel();
        // Writes into the caller's map, which keeps the last value tried after solve returns.
        vars.put(name, value);
        try {
            final Number v = m.subtract(eq.evaluate(MathExpression.LEFT, vars, m), eq.evaluate(MathExpression.RIGHT, vars, m));
            return Double.isFinite(v.doubleValue()) ? v : null;
        } catch (CancelException e) {
            // Rethrown so a cancellation is not treated as one failed point.
            throw e;
        } catch (RuntimeException e) {
            // Any other error, such as a domain error, makes the point count as undefined.
            return null;
        }
    }
}
