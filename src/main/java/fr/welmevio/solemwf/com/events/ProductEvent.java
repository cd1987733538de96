/*
 * Event reporting something that happened to a product, identified by one of the int codes below
 * and carrying a Bundle payload. The two-argument constructor delegates with a new empty Bundle,
 * and a body passed in is stored as the same reference rather than copied.
 */
package fr.welmevio.solemwf.com.events;

import android.os.Bundle;

import fr.welmevio.solemwf.data_model.products.Product;

public class ProductEvent {
    public static final int ERROR_COM = 1;
    public static final int KEY_CHANGED = 2;
    public static final int DEVICE_IDENTIFIED = 3;
    public static final int DEVICE_UPDATED = 4;
    public static final int MODE_CHANGED = 5;
    public static final int DEVICE_WRITTEN = 6;
    /**
     * No constant here uses 7, so the codes are not contiguous, and a switch over them must not
     * assume every value from 1 to 15 exists.
     */
    public static final int DEVICE_BLACKLISTED = 8;

    public static final int DEVICE_SCANNING = 9;
    public static final int DEVICE_SCAN_STOPED = 10;

    public static final int DEVICE_INTERNET_PARAMS_WRITTEN = 11;
    public static final int DEVICE_RESET = 12;
    public static final int DEVICE_MAINTENANCE = 13;
    public static final int DEVICE_BLUETOOTH_KEY_CHANGED = 14;
    public static final int DEVICE_INVENTORY_UPDATED = 15;

    public Product product;
    public int type;
    public Bundle body;

    public ProductEvent(Product product, int type, Bundle body) {
        this.body = new Bundle();
        this.product = product;
        this.type = type;
        this.body = body;
    }
    public ProductEvent(Product product, int type) {
        this(product, type, new Bundle());
    }
}
