/*
 * Fills the shared License fields with this program's product name, file extension gc3, executable
 * name and web addresses; FxApp.start calls it before Config.init.
 */
package soltevan.grapher.util;

import soltevan.calculator.util.License;

public class LicenseGC3 extends License {

    public static void init() {
        System.out.println("Initiating License...");

        productName = "Graphing Calculator 3D";
        fileExtension = "gc3";
        executableName = "grapher";
        CONTACT_URL = "https://www.vendor.example/contact.htm";
        UPDATE_URL = "https://www.vendor.example/app/grapher_version.txt";
        PRODUCT_URL = "https://www.vendor.example/graphing-calculator/";
        BUY_URL = "https://www.vendor.example/graphing-calculator/buy.htm";
        HELP_URL = "https://www.vendor.example/graphing-calculator/help.htm";
        COMPARE_URL = "https://www.vendor.example/graphing-calculator/compare.htm";
        NEW_URL = "https://www.vendor.example/graphing-calculator/new.htm";
    }
}
