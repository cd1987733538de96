/*
 * Mutable event tying a product to an int type and a Bundle payload, with no type constants of its
 * own. The two-argument form delegates with a new empty Bundle.
 */
package fr.welmevio.solemwf.com.events;

import android.os.Bundle;

import fr.welmevio.solemwf.data_model.products.Product;

public class HTTPEvent {

    public Product product;
    public int type;
    public Bundle body;

    public HTTPEvent(Product product, int type, Bundle body) {
        this.body = new Bundle();
        this.type = type;
        this.body = body;
        this.product = product;
    }

    public HTTPEvent(Product product, int type) {
        this(product, type, new Bundle());
    }
}
