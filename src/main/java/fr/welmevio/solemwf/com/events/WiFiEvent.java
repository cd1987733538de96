/*
 * Mutable event for a product, with one of the three WiFi type codes and a Bundle payload. The
 * two-argument constructor uses an empty Bundle.
 */
package fr.welmevio.solemwf.com.events;

import android.os.Bundle;

import fr.welmevio.solemwf.data_model.products.Product;

public class WiFiEvent {
    public static final int WIFI_SCAN = 1;
    public static final int WIFI_ON = 2;
    public static final int WIFI_OFF = 3;

    public Product product;
    public int type;
    public Bundle body;

    public WiFiEvent(Product product, int type, Bundle body) {
        this.body = new Bundle();
        this.product = product;
        this.type = type;
        this.body = body;
    }
    public WiFiEvent(Product product, int type) {
        this(product, type, new Bundle());
    }
}
