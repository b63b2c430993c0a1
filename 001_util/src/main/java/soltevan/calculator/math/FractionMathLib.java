package soltevan.calculator.math;

/** STUB until the evaluator issue. */
public class FractionMathLib extends DoubleMathLib {
}
