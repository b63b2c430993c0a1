/*
 * Holds product-specific static values, namely the name, file extension, store ID and web
 * addresses, which a subclass's init fills in, along with OS detection and helpers that open pages
 * in a browser. Until that init runs, productName is null, so isSMC and isGC3 both return false.
 * The OS is detected once and cached. promptAppStoreReviewFx reads the Config singleton, so
 * Config.init must have run before it is called.
 */
package soltevan.calculator.util;

import java.awt.Desktop;
import java.net.URI;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

public abstract class License {

    public static final int WINDOWS = 1, MAC = 2, LINUX = 3;
    public static final float version = 10;
    public static final String year = "2024";

    protected static String productName, executableName, fileExtension, storeID, UPDATE_URL, PRODUCT_URL, BUY_URL, HELP_URL, CONTACT_URL, COMPARE_URL, NEW_URL;

    public enum Feature {
        COPY_GRAPH, SAVE_GRAPH
    }

    public static void openURL(final String url) {
        // On Linux this starts xdg-open as a separate process; elsewhere it uses the AWT Desktop
        // browser. Any Throwable is passed to Util.reportError rather than thrown.
        System.out.println("Opening URL: " + url);
        try {
            if (isLinuxOS()) {
                Runtime.getRuntime().exec(new String[]{"xdg-open", url});
            } else {
                Desktop.getDesktop().browse(new URI(url));
            }
        } catch (Throwable e) {
            Util.reportError(e);
        }
    }

    public static void showHelp() {
        openURL(HELP_URL);
    }

    public static void showProductPage() {
        openURL(PRODUCT_URL);
    }

    public static void showContact() {
        openURL(CONTACT_URL);
    }

    public static String productName() {
        return productName;
    }

    private static int OS = -1;

    public static int getOS() {
        // -1 means the OS has not been checked yet, and any name that starts with neither Windows
        // nor Mac is counted as Linux.
        if (OS == -1) {
            final String osName = System.getProperty("os.name");
            if (osName.trim().startsWith("Windows")) {
                OS = WINDOWS;
            } else if (osName.trim().startsWith("Mac")) {
                OS = MAC;
            } else {
                OS = LINUX;
            }
        }
        return OS;
    }

    public static boolean isMacOS() {
        return getOS() == MAC;
    }

    public static boolean isWinOS() {
        return getOS() == WINDOWS;
    }

    public static boolean isLinuxOS() {
        return getOS() == LINUX;
    }

    public static String fileExtension() {
        return fileExtension;
    }

    public static boolean isSMC() {
        return "Smart Math Calculator".equals(productName);
    }

    public static boolean isGC3() {
        return "Graphing Calculator 3D".equals(productName);
    }

    public static void showWhatsNewBlog() {
        openURL(NEW_URL);
    }

    public static void promptAppStoreReviewFx() {
        // Enabled and 80% of the times:
        if (!Config.getInstance().isPromptReviewEnabled() || Math.random() < 0.2) {
            return;
        }
        final ButtonType result = Util.showAlertAndWaitFx(Alert.AlertType.CONFIRMATION, "Rate this app in " + (isWinOS() ? "Windows" : "Mac") + " App Store?",
                new ButtonType("Yes"), new ButtonType("Later"), new ButtonType("Never"));
        // A null result returns without changing anything, and choosing Later also changes
        // nothing, so the prompt can appear again on a later call.
        if (result == null) {
            return;
        }
        if (result.getText().equals("Yes")) {
            // On an OS other than Windows or Mac, Yes opens nothing.
            if (isWinOS()) {
                openURL("ms-windows-store://review/?ProductId=" + storeID);
            } else if (isMacOS()) {
                openURL("macappstore://userpub.itunes.apple.com/WebObjects/MZUserPublishing.woa/wa/addUserReview?id=" + storeID + "&displayable-kind=30");
            }
        } else if (result.getText().equals("Never")) {
            Config.getInstance().setPromptReviewEnabled(false);
        }
    }
}
