/*
 * Exposes a fixed library name and version through static getters.
 */
package fr.welmevio.solemwf.com.tcp;

public class LibraryInfo 
{
    public static String getName()
    {
        return "XMLLink";
    }
    
    public static String getVersion()
    {
        return "1.0";
    }
}
