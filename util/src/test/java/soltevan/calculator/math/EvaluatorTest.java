/*
 * Tests the expression evaluator's grammar, the three math libraries, result formatting by
 * Util.roundCalResult and the cancelling of long loops. init installs a double-based Evaluator
 * that eval and Util.createNumber both use, and creates the Config singleton only when none exists
 * yet. ownConfig records that case so dropConfig clears the singleton afterwards, and the
 * formatting test restores display settings in finally.
 */
package soltevan.calculator.math;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.Map;

import org.apfloat.Apfloat;
import org.apfloat.Aprational;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import soltevan.calculator.util.Config;
import soltevan.calculator.util.Util;

class EvaluatorTest {
    /**
     * True only when init made the Config, so a Config set up elsewhere is left in place.
     */
    private static boolean ownConfig;

    @BeforeAll
    static void init() {
        if (Config.getInstance() == null) {
            Config.init();
            ownConfig = true;
        }
        Evaluator.setInstance(new Evaluator<>(new DoubleMathLib()));
    }

    /** A product's tests in the same JVM init their own Config. */
    @AfterAll
    static void dropConfig() throws Exception {
        if (ownConfig) {
            // The private static instance field is cleared by reflection.
            final Field instance = Config.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    private static double eval(final String text) {
        return Evaluator.getInstance().evaluate(text).doubleValue();
    }

    @Test
    void grammar() {
        // Unary minus binds looser than ^ and ^ groups right, so 2^3^2 is 2^9; a bracket or name
        // after a number or bracket multiplies; comparisons give 1 or 0, so (1<2)+(2>=3) is 1.
        assertEquals(-4, eval("-2^2"));
        assertEquals(512, eval("2^3^2"));
        assertEquals(0.5, eval("2^-1"));
        assertEquals(8, eval("2(3+1)"));
        assertEquals(4, eval("(3+cos(0))cos(0)"));
        assertEquals(2 * Math.PI, eval("2π"));
        assertEquals(1, eval("(1<2)+(2>=3)"));
        // if yields its second argument when the first is nonzero.
        assertEquals(5, eval("if(1, 5, sqrt(-1)/0)"));
        // Each malformed input must throw: a dangling operator, an unclosed bracket, a bare comma,
        // an unknown symbol and a wrong argument count.
        for (final String bad : new String[] {"2+", "(1", "1,2", "2$", "sin(1, 2)"}) {
            assertThrows(RuntimeException.class, () -> eval(bad), bad);
        }
        final MathExpression eq = new MathExpression("y = a x + sum(k, k, 1, t)");
        assertEquals("=", eq.getRelation());
        assertEquals(null, eq.getDefinedName());
        // Names keep first-appearance order and omit k, which sum binds.
        assertEquals("[y, a, x, t]", eq.getNames().toString());
        assertTrue(eq.isName(MathExpression.LEFT, "y") && eq.uses(MathExpression.RIGHT, "x") && !eq.uses(MathExpression.RIGHT, "k"));
        // Right side with t = 3: 1*2 + (1+2+3) = 8; y is supplied but unused.
        assertEquals(8, eq.evaluate(MathExpression.RIGHT, Map.of("a", 1.0, "x", 2.0, "y", 2.0, "t", 3.0)).doubleValue());
        final MathExpression f = new MathExpression("g(a, b) = a + c");
        assertTrue(f.isFunction() && f.getDefinedName().equals("g") && f.getParameters().size() == 2);
        // The parameters a and b are not free names, leaving only c.
        assertEquals("[c]", f.getNames().toString());
    }

    @Test
    void eachLibraryComputesInItsKind() {
        assertInstanceOf(Double.class, new Evaluator<>(new DoubleMathLib()).evaluate("1/3"));
        final Apfloat a = new Evaluator<>(new ApfloatMathLib()).evaluate("1/3");
        // Apfloat results carry the configured precision.
        assertEquals(Config.getInstance().getPrecision(), a.precision());
        final Evaluator<Apfloat> fractions = new Evaluator<>(new FractionMathLib());
        // Fraction math stays exact: 1/3 + 1/2 is 5/6, a negative power gives 1/1024, an
        // irrational root leaves the rational type, and division by zero throws.
        assertEquals(new Aprational("5/6"), fractions.evaluate("1/3 + 0.5"));
        assertEquals(new Aprational("1/1024"), fractions.evaluate("2^-10"));
        assertTrue(!(fractions.evaluate("sqrt(2)") instanceof Aprational));
        assertThrows(ArithmeticException.class, () -> fractions.evaluate("1/0"));
    }

    @Test
    void roundCalResultFollowsConfig() {
        final Config c = Config.getInstance();
        // The Double 1/3 prints 16 digits, which roundCalResult cuts to 15.
        final Number third = 1 / 3.0;
        try {
            c.setComma(false);
            c.setShowScientific(1);
            assertEquals("0.333333333333333", Util.roundCalResult(third));
                c.setLimitDecimalPlaces(true);
            c.setDecimalPlaces(2);
            assertEquals("0.33", Util.roundCalResult(third));
            c.setFixDecimalPlaces(true);
            assertEquals("2.00", Util.roundCalResult(2.0));
            c.setShowScientific(2);
            // With two places in scientific mode 1/3 becomes 3.33E-1, and 9.999 rounds its
            // mantissa to 10.0, which shifts to 1.00E1.
            assertEquals("3.33E-1 1.00E1", Util.roundCalResult(third) + " " + Util.roundCalResult(9.999));
            c.setShowScientific(0);
            c.setFixDecimalPlaces(false);
            c.setComma(true);
            assertEquals("-1,234,567", Util.roundCalResult(-1234567.0));
            // Parsing accepts the grouping commas that formatting added.
            assertEquals(-1234567.0, Util.createNumber("-1,234,567"));
            assertThrows(NumberFormatException.class, () -> Util.createNumber("abc"));
        } finally {
            c.setLimitDecimalPlaces(false);
            c.setFixDecimalPlaces(false);
            c.setShowScientific(1);
        }
    }

    @Test
    void cancelEndsLongLoopsAndIsOnlyPrinted() {
        // With the cancel flag set, the sum over a billion terms stops with CancelException
        // instead of running to the end.
        BigMath.setCancel(true);
        try {
            final CancelException e = assertThrows(CancelException.class, () -> eval("sum(k, k, 1, 1E9)"));
            Util.reportError(new RuntimeException(e)); // no alert: without a toolkit that would throw
        } finally {
            // Cleared in finally so later evaluations in the same JVM are not cancelled.
            BigMath.setCancel(false);
        }
    }
}
