/*
 * Checked exception with no message, fields or constructors beyond the implicit default one.
 */
package fr.welmevio.solemwf.com.ble.dfu.exception;

public class UploadAbortedException extends Exception {
    private static final long serialVersionUID = -6901728550661937942L;
}
