package soltevan.calculator.gui;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Menu;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import soltevan.calculator.gui.event.DialogEvent;
import soltevan.calculator.math.FunctionManager;
import soltevan.calculator.util.Config;
import soltevan.calculator.util.License;
import soltevan.calculator.util.Util;

/**
 * Base controller of a product's MainPanel.fxml: the equation list, files, menus and results.
 */
public abstract class MainPanel {
    protected static MainPanel instance;

    @FXML protected TabPane setup;
    @FXML protected TextField longTextField;
    @FXML protected TextArea resultTextArea;
    @FXML protected VBox eqContainer;
    @FXML protected Menu recentMenu;
    @FXML protected ProgressBar progressBar;
    @FXML protected ProgressIndicator refreshIndicator;

    protected File file;
    protected boolean isFileLoading = false;

    public static MainPanel getInstance() {
        return instance;
    }

    @FXML
    protected void initialize() {
        try {
            initTabsFx();
        } catch (IOException e) {
            Util.reportError(e);
        }
        updateRecentFilesMenusFx();
        newFile(true);
    }

    protected abstract void initTabsFx() throws IOException;

    public abstract void insertEquation(String txt, EquationPanel afterEqPanel, boolean setFocus);

    public abstract void openFile(Object file, boolean setCurrentFile) throws IOException;

    public abstract void saveFile(File file) throws IOException;

    public abstract void eqContainerChanged(EquationPanel eqPanel, DialogEvent event);

    public abstract void updateEqPanel(EquationPanel eqPanel);

    public abstract void recompute();

    public TextArea getResultTextArea() {
        return resultTextArea;
    }

    public void newFile(final boolean addOneEquation) {
        FunctionManager.getInstance().clear();
        file = null;
        Platform.runLater(() -> eqContainer.getChildren().clear());
        updateTitle();
        if (addOneEquation) {
            insertEquation("", null, true);
        }
    }

    public void updateTitle() {
        final String title = License.productName() + (file == null ? "" : " - " + file.getName());
        Platform.runLater(() -> {
            if (resultTextArea.getScene() != null && resultTextArea.getScene().getWindow() instanceof Stage stage) {
                stage.setTitle(title);
            }
        });
    }

    /**
     * Puts eqPanel into the list at once and into the window through runLater: after (or before)
     * target, or after the current line when target is null, or last when there is none.
     */
    public void insertEquation(final EquationPanel eqPanel, final boolean after, final EquationPanel target) {
        final List<EquationPanel> eqPanels = FunctionManager.getInstance().getEqPanels();
        final EquationPanel t = target != null ? target : FunctionManager.getInstance().getCurrentEqPanel();
        final int index = t == null || !eqPanels.contains(t) ? eqPanels.size() : eqPanels.indexOf(t) + (after ? 1 : 0);
        eqPanels.add(index, eqPanel);
        Platform.runLater(() -> eqContainer.getChildren().add(Math.min(index, eqContainer.getChildren().size()), eqPanel));
    }

    /**
     * Keeps one empty line last.
     */
    public void insertBlankEquation() {
        final ArrayList<EquationPanel> eqPanels = FunctionManager.getInstance().getEqPanels();
        if (eqPanels.isEmpty() || !eqPanels.get(eqPanels.size() - 1).getEqText(1).trim().isEmpty()) {
            insertEquation("", eqPanels.isEmpty() ? null : eqPanels.get(eqPanels.size() - 1), false);
        }
    }

    public void focusFirstEnabledEqPanel() {
    }

    public void openFile(final Object file) {
        new Thread(() -> {
            try {
                openFile(file, file instanceof File);
            } catch (Throwable e) {
                Util.reportError(e);
            }
        }).start();
    }

    public void updateRecentFilesMenusFx() {
    }

    public void toggleRefreshFx(final boolean refresh) {
        refreshIndicator.setVisible(refresh);
    }

    public void initProgressBar(final boolean visible, final String text, final int max) {
        Platform.runLater(() -> {
            progressBar.setVisible(visible);
            progressBar.setProgress(visible ? ProgressIndicator.INDETERMINATE_PROGRESS : 0);
        });
    }

    /**
     * Shows the current line's result in resultTextArea.
     */
    public void updateMainResult() {
    }

    public void addEquationVariables() {
    }

    public void addEquationVariables(final EquationPanel eqPanel) {
    }

    public void selectEquationsFx(final boolean selected) {
    }

    public void resetAllSettings() {
        Config.getInstance().resetToDefault();
        Util.applyJMetro(resultTextArea.getScene());
        recompute();
    }

    public File showFileChooserFx(final boolean save, final String ext, final String description) {
        return null;
    }

    public List<File> showFileChooserMultiFx(final String ext, final String description) {
        return null;
    }

    @FXML protected void handleNew() {
        newFile(true);
    }

    @FXML protected void handleOpen() {
    }

    @FXML protected void handleSave() {
    }

    @FXML protected void handleSaveAs() {
    }

    @FXML protected void handleExit() {
        final Stage stage = (Stage) resultTextArea.getScene().getWindow();
        Config.getInstance().setWidth(stage.getScene().getWidth());
        Config.getInstance().setHeight(stage.getScene().getHeight());
        System.exit(0);
    }

    @FXML protected void handleSelectAll() {
        selectEquationsFx(true);
    }

    @FXML protected void handleDeselectAll() {
        selectEquationsFx(false);
    }

    @FXML protected void handleResetAllSettings() {
        resetAllSettings();
    }

    @FXML protected void handleHelp() {
        License.showHelp();
    }

    @FXML protected void handleProductPage() {
        License.showProductPage();
    }

    @FXML protected void handleWhatsNew() {
        License.showWhatsNewBlog();
    }

    @FXML protected void handleContact() {
        License.showContact();
    }
}
