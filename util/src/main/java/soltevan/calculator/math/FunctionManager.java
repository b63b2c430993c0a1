/*
 * Shared registry of equation lines. eqPanels keeps the lines in order, and functions maps each
 * panel to its Function, so a name is looked up by scanning the lines top-down for the first one
 * that defines it. The constructor installs itself as the instance, so getInstance returns the
 * latest one built. clear empties both collections and the current panel.
 */
package soltevan.calculator.math;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import soltevan.calculator.gui.EquationPanel;

public class FunctionManager {
    protected static FunctionManager instance;

    protected final ArrayList<EquationPanel> eqPanels = new ArrayList<>();
    protected final Map<EquationPanel, Function> functions = new HashMap<>();
    protected EquationPanel currentEqPanel;

    public static FunctionManager getInstance() {
        return instance;
    }

    protected FunctionManager() {
        instance = this;
    }

    public EquationPanel getCurrentEqPanel() {
        return currentEqPanel;
    }

    public void setCurrentEqPanel(final EquationPanel eqPanel) {
        currentEqPanel = eqPanel;
    }

    public ArrayList<EquationPanel> getEqPanels() {
        return eqPanels;
    }

    /** The panel is already in eqPanels (MainPanel.insertEquation). */
    public void add(final EquationPanel eqPanel, final Function function) {
        functions.put(eqPanel, function);
    }

    public Function get(final EquationPanel eqPanel) {
        return functions.get(eqPanel);
    }

    public Collection<Function> getAll() {
        return functions.values();
    }

    /** The first line defining name: a variable for arity -1, a function of any arity for -2, else of that many parameters. */
    public MathExpression getDefinition(final String name, final int arity) {
        for (int i = 0; i < eqPanels.size(); i++) {
            final Function function;
            try {
                function = functions.get(eqPanels.get(i));
            } catch (IndexOutOfBoundsException e) {
                break; // a line removed meanwhile by the FX thread
            }
            final MathExpression eq = function == null ? null : function.getEquation(1);
            // Only the first field of each line can define. With arity -1 a function definition
            // such as f(x) = ... is skipped, and for a count only a definition with exactly that
            // many parameters matches, so lookups for f with 1 and with 2 arguments find f(x) and
            // f(x, y) separately.
            if (eq != null && name.equals(eq.getDefinedName())
                    && (arity == -1 ? !eq.isFunction() : eq.isFunction() && (arity == -2 || eq.getParameters().size() == arity))) {
                return eq;
            }
        }
        return null;
    }

    public boolean isFunction(final String name) {
        return getDefinition(name, -2) != null;
    }

    public void clear() {
        eqPanels.clear();
        functions.clear();
        currentEqPanel = null;
    }
}
