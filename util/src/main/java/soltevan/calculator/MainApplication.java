package soltevan.calculator;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

import soltevan.calculator.util.Config;
import soltevan.calculator.util.License;
import soltevan.calculator.util.Util;

/**
 * The JavaFX application of the calculator family; a product's subclass sits beside its gui
 * package, whose MainPanel.fxml is loaded.
 */
public class MainApplication extends Application {

    @Override
    public void start(final Stage stage) throws Exception {
        final Parent root = new FXMLLoader(getClass().getResource("gui/MainPanel.fxml")).load();
        final Config config = Config.getInstance();
        final Scene scene = new Scene(root, config.getWidth(), config.getHeight());
        Util.applyJMetro(scene);
        stage.setScene(scene);
        stage.setTitle(License.productName());
        stage.setMinWidth(config.getMinWidth());
        stage.setMinHeight(config.getMinHeight());
        stage.setAlwaysOnTop(config.isAlwaysOnTop());
        stage.setOnCloseRequest(e -> {
            config.setWidth(scene.getWidth());
            config.setHeight(scene.getHeight());
            // The draw and table executors are not daemon threads.
            System.exit(0);
        });
        stage.show();
    }
}
