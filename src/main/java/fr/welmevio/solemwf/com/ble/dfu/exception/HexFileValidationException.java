/*
 * Checked exception carrying a message, and since it extends IOException, any handler for
 * IOException also catches it.
 */
package fr.welmevio.solemwf.com.ble.dfu.exception;

import java.io.IOException;

public class HexFileValidationException extends IOException {
    private static final long serialVersionUID = -6467104024030837875L;

    public HexFileValidationException(String string) {
        super(string);
    }
}
