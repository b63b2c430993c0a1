package soltevan.calculator.math;

public class DoubleMathLib implements MathLib<Double> {
    public Double zero() { return 0.0; }
    public Double createNumber(double value) { return value; }
    public Double createNumber(String text) { return Double.parseDouble(text); }
    public int compare(Double a, Double b) { return Double.compare(a, b); }
    public Double add(Double a, Double b) { return a + b; }
    public Double subtract(Double a, Double b) { return a - b; }
    public Double multiply(Double a, Double b) { return a * b; }
    public Double divide(Double a, Double b) { return a / b; }
    public Double pow(Double a, Double b) { return Math.pow(a, b); }
}
