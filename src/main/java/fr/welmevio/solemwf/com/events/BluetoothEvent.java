/*
 * Mutable event pairing a product with an int type code and a Bundle payload. The two-argument
 * constructor supplies a fresh empty Bundle, and the type is not checked against the constants
 * below.
 */
package fr.welmevio.solemwf.com.events;

import android.os.Bundle;

import fr.welmevio.solemwf.data_model.products.Product;

public class BluetoothEvent {
    public static final int BLUETOOTH_SCAN = 1;
    public static final int BLUETOOTH_ON = 2;
    public static final int BLUETOOTH_OFF = 3;

    public Product product;
    public int type;
    public Bundle body;

    public BluetoothEvent(Product product, int type, Bundle body) {
        this.body = new Bundle();
        this.product = product;
        this.type = type;
        // Keeps the caller's Bundle reference itself, not a copy, so later changes on either side
        // are shared.
        this.body = body;
    }
    public BluetoothEvent(Product product, int type) {
        this(product, type, new Bundle());
    }
}
