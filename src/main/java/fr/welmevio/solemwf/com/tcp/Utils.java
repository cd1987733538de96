/*
 * Declares an empty public class with no fields or methods.
 */
package fr.welmevio.solemwf.com.tcp;

public class Utils {
}
