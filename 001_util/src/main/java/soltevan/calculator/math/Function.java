package soltevan.calculator.math;

import soltevan.calculator.gui.EquationPanel;

/**
 * One line of the equation list. STUB: the evaluator issue fills it.
 */
public class Function {
    protected final EquationPanel eqPanel;
    protected final MathExpression[] equations = new MathExpression[3];
    protected String result;

    public Function(final EquationPanel eqPanel) {
        this.eqPanel = eqPanel;
    }

    public EquationPanel getEqPanel() {
        return eqPanel;
    }

    /** The text of field i (1 to 3). */
    protected String getText(final int i) {
        return eqPanel.getEqText(i);
    }

    /** Parses the texts of the fields; a field that is blank or not valid gives null. */
    public void parse() {
    }

    /** The parsed field i (1 to 3), or null. */
    public MathExpression getEquation(final int i) {
        return equations[i - 1];
    }

    /** Computes the result of a line that is no graph: a value, solutions, nothing, or an error. */
    public void calculate() {
    }

    /** The text calculate() left, or null. */
    public String getResult() {
        return result;
    }
}
