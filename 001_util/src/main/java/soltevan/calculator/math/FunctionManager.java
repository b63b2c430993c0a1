package soltevan.calculator.math;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import soltevan.calculator.gui.EquationPanel;

/**
 * The lines of the equation list, in window order, and the names they define.
 */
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

    /**
     * Adds the line's function; the panel is already in eqPanels (MainPanel.insertEquation).
     */
    public void add(final EquationPanel eqPanel, final Function function) {
        functions.put(eqPanel, function);
    }

    public Function get(final EquationPanel eqPanel) {
        return functions.get(eqPanel);
    }

    public Collection<Function> getAll() {
        return functions.values();
    }

    public void clear() {
        eqPanels.clear();
        functions.clear();
        currentEqPanel = null;
    }
}
