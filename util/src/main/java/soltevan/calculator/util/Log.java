/*
 * Unless Util.DEBUG is set, sends both standard output and standard error to Events.log in the app
 * data directory, then writes the product title and a block of Java properties. Because the title
 * uses License.productName, the license init has to run first. getLogString reads the file back.
 */
package soltevan.calculator.util;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;

/**
 * Redirects console output to a log file (unless debugging) and prints some
 * system properties.
 */
public class Log {

    private static File file;

    public static void init() {
        System.out.println("Initiating Log...");

        if (!Util.DEBUG) {
            try {
                file = new File(Util.getAppDataDir() + "Events.log");
                System.out.println("Redirecting System.out to " + file.getAbsolutePath());
                // PrintStream(File) truncates an existing file, so each run starts a fresh log; if
                // opening fails, the exception is printed and output stays on the console.
                final PrintStream out = new PrintStream(file);
                System.setOut(out);
                System.setErr(out);
                System.out.println("Redirecting System.out to " + file.getAbsolutePath());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    
        String title = License.productName() + " " + License.version;
        if (Util.APPSTORE) {
            title += " [AppStore]";
        }
        System.out.println(title);

        printJavaProperties();
    }

    private static void pLog(final String name) {
        System.out.println(name + " = " + System.getProperty(name));
    }

    private static void sLog(final String name) {
        System.out.println(name + " = " + System.getenv(name));
    }

    private static void printJavaProperties() {
        try {
            System.out.println("---Java Properties--------------------------------");
            pLog("os.name");
            pLog("os.version");
            pLog("os.arch");
            pLog("java.version");
            pLog("javafx.runtime.version");
            pLog("java.vendor");
            pLog("user.language");
            pLog("user.dir");
            pLog("user.home");
            pLog("java.home");
            // The snap variables are printed only on Linux, and any that are unset print as null.
            if (License.isLinuxOS()) {
                sLog("SNAP_NAME");
                sLog("SNAP_USER_COMMON");
            }
            System.out.println("--------------------------------------------------");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getLogString() {
        if (file == null) return ""; // no log file, as when debugging
        try {
            return new String(Files.readAllBytes(file.toPath()));
        } catch (IOException e) {
            // A read failure is wrapped in an unchecked exception rather than returning partial
            // text.
            throw new RuntimeException(e);
        }
    }
}
