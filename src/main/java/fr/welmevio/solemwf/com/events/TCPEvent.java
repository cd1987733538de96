/*
 * Event holding a product, an int type, a Bundle payload and an arbitrary Object. Each shorter
 * constructor delegates to the longer one, filling in a fresh Bundle or a bare Object.
 */
package fr.welmevio.solemwf.com.events;

import android.os.Bundle;

import fr.welmevio.solemwf.data_model.products.Product;

public class TCPEvent {

    public Product product;
    public int type;
    public Bundle body;
    public Object obj;

    public TCPEvent(Product product, int type, Bundle body, Object obj) {
        this.body = new Bundle();
        this.obj = new Object();
        this.type = type;
        this.body = body;
        this.obj = obj;
        this.product = product;
    }

    public TCPEvent(Product product, int type, Bundle body) {
        // The default obj is a new bare Object rather than null.
        this(product, type, body, new Object());
    }

    public TCPEvent(Product product, int type) {
        this(product, type, new Bundle());
    }
}
