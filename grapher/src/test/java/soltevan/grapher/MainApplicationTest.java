/*
 * Checks that starting through FxApp shows the main window, titled with the license product name.
 * After a new file there must be one equation line, every expected tab across all tab panes, and
 * the 3D sheet selected.
 */
package soltevan.grapher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.Tab;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

import soltevan.calculator.util.License;
import soltevan.grapher.gui.MainPanel;
import soltevan.grapher.math.GraphManager;

class MainApplicationTest {

    @Test
    void startShowsTheMainWindow() throws Exception {
        final Stage stage = FxApp.start();
        final MainPanel mainPanel = FxApp.mainPanel();
        FxApp.fx(() -> mainPanel.newFile(true));
        FxApp.waitForDraw();
        assertTrue(stage.isShowing());
        assertEquals(License.productName(), stage.getTitle());
        assertEquals(1, GraphManager.getInstance().getEqPanels().size());
        // lookupAll from the scene root finds every TabPane in the window, so the tabs of nested
        // panes are gathered too.
        final List<String> tabs = FxApp.fx(() -> mainPanel.getResultTextArea().getScene().getRoot()
                .lookupAll(".tab-pane").stream().flatMap(n -> ((javafx.scene.control.TabPane) n).getTabs().stream())
                .map(Tab::getText).collect(Collectors.toList()));
        assertTrue(tabs.containsAll(List.of("Draw", "Axis", "Keypad", "Library", "Settings", "2D", "3D")), tabs.toString());
        assertTrue(mainPanel.is3D());
    }
}
