package soltevan.calculator.gui;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import soltevan.calculator.gui.event.DialogEvent;
import soltevan.calculator.math.Function;
import soltevan.calculator.math.FunctionManager;
import soltevan.calculator.math.MathExpression;
import soltevan.calculator.util.Config;
import soltevan.calculator.util.License;
import soltevan.calculator.util.Util;

/**
 * Base controller of a product's MainPanel.fxml: the equation list, files, menus and results.
 */
public abstract class MainPanel {
    protected static MainPanel instance;
    private static final Pattern DEFINITION = Pattern.compile("\\s*([\\p{L}_][\\p{L}\\p{N}_]*)\\s*(\\([^)]*\\))?\\s*=(?![=<>])");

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

    /**
     * Makes the first checked line (or else the first) current and focuses it.
     */
    public void focusFirstEnabledEqPanel() {
        final List<EquationPanel> eqPanels = new ArrayList<>(FunctionManager.getInstance().getEqPanels());
        final EquationPanel eqPanel = eqPanels.stream().filter(EquationPanel::isEqCheck).findFirst()
                .orElse(eqPanels.isEmpty() ? null : eqPanels.get(0));
        if (eqPanel != null) {
            FunctionManager.getInstance().setCurrentEqPanel(eqPanel);
            eqPanel.requestFocusEqText(1);
        }
    }

    public void openFile(final Object file) {
        new Thread(() -> {
            try {
                openFile(file, file instanceof File);
            } catch (Throwable e) {
                Util.reportError(e);
            }
            // A failed or cancelled open leaves no line to type in.
            if (FunctionManager.getInstance().getEqPanels().isEmpty()) {
                insertEquation("", null, true);
            }
        }).start();
    }

    public void updateRecentFilesMenusFx() {
        recentMenu.getItems().clear();
        for (int i = 0; i < 4; i++) {
            final String path = Config.getInstance().getFile(i);
            if (path.isEmpty()) {
                break;
            }
            final File recent = new File(path);
            if (!recent.isFile()) {
                Config.getInstance().removeFile(i--);
                Platform.runLater(() -> Util.reportWarning("This file no longer exists and was removed from the recent files:\n" + path));
                continue;
            }
            final MenuItem item = new MenuItem(path);
            item.setMnemonicParsing(false);
            item.setOnAction(e -> {
                if (recent.isFile()) {
                    openFile(recent);
                } else {
                    updateRecentFilesMenusFx();
                }
            });
            recentMenu.getItems().add(item);
        }
        recentMenu.setDisable(recentMenu.getItems().isEmpty());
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
        final FunctionManager manager = FunctionManager.getInstance();
        final EquationPanel eqPanel = manager.getCurrentEqPanel();
        final Function function = eqPanel == null ? null : manager.get(eqPanel);
        final String result = function == null || function.getResult() == null ? "" : function.getResult();
        if (Platform.isFxApplicationThread()) {
            resultTextArea.setText(result);
        } else {
            Platform.runLater(() -> resultTextArea.setText(result));
        }
    }

    public void addEquationVariables() {
        boolean added = false;
        for (final EquationPanel eqPanel : new ArrayList<>(FunctionManager.getInstance().getEqPanels())) {
            added |= addVariables(eqPanel);
        }
        if (added) {
            recompute();
        }
    }

    public void addEquationVariables(final EquationPanel eqPanel) {
        if (addVariables(eqPanel)) {
            recompute();
        }
    }

    /**
     * For a graph (a line using a graph variable) adds a slider line `name = 1` after it for each
     * name no line defines; whether it added one.
     */
    private boolean addVariables(final EquationPanel eqPanel) {
        final FunctionManager manager = FunctionManager.getInstance();
        final Function function = eqPanel == null || isFileLoading ? null : manager.get(eqPanel);
        if (function == null) {
            return false;
        }
        final Set<String> names = new LinkedHashSet<>();
        final StringBuilder text = new StringBuilder();
        for (int i = 1; i <= 3; i++) {
            final MathExpression eq = function.getEquation(i);
            if (eq != null && !eq.isFunction() && !MathExpression.isComment(eq.toString())) {
                names.addAll(eq.getNames());
                text.append(eq).append('\n');
            }
        }
        if (names.stream().noneMatch(MathExpression.GRAPH_VARIABLES::contains)) {
            return false;
        }
        // Lines not parsed yet, like one added here, count by their text.
        final Set<String> defined = new LinkedHashSet<>();
        for (final EquationPanel panel : new ArrayList<>(manager.getEqPanels())) {
            final Matcher m = DEFINITION.matcher(panel.getEqText(1));
            if (m.lookingAt()) {
                defined.add(m.group(1));
            }
        }
        EquationPanel after = eqPanel;
        for (final String name : names) {
            if (!MathExpression.GRAPH_VARIABLES.contains(name) && !defined.contains(name) && !manager.isFunction(name)
                    && !Pattern.compile("(?<![\\p{L}\\p{N}_])" + Pattern.quote(name) + "\\s*\\(").matcher(text).find()) {
                final int index = manager.getEqPanels().indexOf(after) + 1;
                insertEquation(name + " = 1", after, false);
                after = manager.getEqPanels().get(index);
            }
        }
        return after != eqPanel;
    }

    public void selectEquationsFx(final boolean selected) {
        for (final EquationPanel eqPanel : new ArrayList<>(FunctionManager.getInstance().getEqPanels())) {
            eqPanel.setEqCheckFx(selected);
        }
    }

    public void resetAllSettings() {
        Config.getInstance().resetToDefault();
        Util.applyJMetro(resultTextArea.getScene());
        recompute();
    }

    /**
     * A file of type ext chosen in Config's folder, or null; the folder is kept for next time and
     * a saved file gets the extension when it has none.
     */
    public File showFileChooserFx(final boolean save, final String ext, final String description) {
        final FileChooser chooser = createFileChooser(ext, description);
        File chosen = save ? chooser.showSaveDialog(resultTextArea.getScene().getWindow())
                : chooser.showOpenDialog(resultTextArea.getScene().getWindow());
        if (chosen == null) return null;
        Config.getInstance().setPath(chosen.getParent());
        if (save && !chosen.getName().toLowerCase().endsWith("." + ext)) chosen = new File(chosen.getPath() + "." + ext);
        return chosen;
    }

    public List<File> showFileChooserMultiFx(final String ext, final String description) {
        final List<File> files = createFileChooser(ext, description).showOpenMultipleDialog(resultTextArea.getScene().getWindow());
        if (files != null && !files.isEmpty()) Config.getInstance().setPath(files.get(0).getParent());
        return files;
    }

    private FileChooser createFileChooser(final String ext, final String description) {
        final FileChooser chooser = new FileChooser();
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(description + " (*." + ext + ")", "*." + ext));
        final String path = Config.getInstance().getPath();
        if (path != null && new File(path).isDirectory()) chooser.setInitialDirectory(new File(path));
        return chooser;
    }

    @FXML protected void handleNew() {
        newFile(true);
    }

    @FXML protected void handleOpen() {
        final File chosen = showFileChooserFx(false, License.fileExtension(), License.productName());
        if (chosen != null) {
            openFile(chosen);
        }
    }

    @FXML protected void handleSave() {
        if (file == null) {
            handleSaveAs();
        } else {
            saveFx(file);
        }
    }

    @FXML protected void handleSaveAs() {
        final File chosen = showFileChooserFx(true, License.fileExtension(), License.productName());
        if (chosen != null && saveFx(chosen)) {
            file = chosen;
            Config.getInstance().addFile(chosen.getAbsolutePath());
            updateRecentFilesMenusFx();
            updateTitle();
        }
    }

    private boolean saveFx(final File target) {
        try {
            saveFile(target);
            return true;
        } catch (Throwable e) {
            Util.reportError(e);
            return false;
        }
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
