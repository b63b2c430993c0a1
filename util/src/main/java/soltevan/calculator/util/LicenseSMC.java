/*
 * Fills License's static fields for one product; it must run before anything reads the product
 * name or addresses, such as Log.init, or the license checks in Config. storeID is set only on
 * Windows and Mac, so on Linux it stays null.
 */
package soltevan.calculator.util;

public class LicenseSMC extends License {

    public static void init() {
        System.out.println("Initiating License...");

        productName = "Smart Math Calculator";
        fileExtension = "smc";
        executableName = "calculator";
        if (isWinOS()) {
            storeID = "WINDOWS_STORE_ID_PLACEHOLDER"; 
        } else if (isMacOS()) {
            storeID = "MAC_STORE_ID_PLACEHOLDER";
        }
        CONTACT_URL = "https://www.vendor.example/contact.htm";
        UPDATE_URL = "https://www.vendor.example/app/calculator_version.txt";
        PRODUCT_URL = "https://www.vendor.example/math-calculator/";
        BUY_URL = "https://www.vendor.example/math-calculator/buy.htm";
        HELP_URL = "https://www.vendor.example/math-calculator/help.htm";
        COMPARE_URL = "https://www.vendor.example/math-calculator/compare.htm";
        NEW_URL = "https://www.vendor.example/math-calculator/new.htm";

    }
}
