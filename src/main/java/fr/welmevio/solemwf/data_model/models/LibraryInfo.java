/*
 * Returns a fixed library name and version through two static methods.
 */
package fr.welmevio.solemwf.data_model.models;

public class LibraryInfo {

    public static String getName() {
        return "WFBLBases";
    }
    public static String getVersion() {
        return "1.0";
    }

}
