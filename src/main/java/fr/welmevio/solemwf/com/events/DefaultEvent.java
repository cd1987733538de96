/*
 * Minimal event holding an int type and a Bundle payload, where the one-argument constructor fills
 * in an empty Bundle.
 */
package fr.welmevio.solemwf.com.events;

import android.os.Bundle;

public class DefaultEvent {

    public int type;
    public Bundle body;

    public DefaultEvent(int type, Bundle body) {
        this.body = new Bundle();
        this.type = type;
        this.body = body;
    }
    public DefaultEvent(int type) {
        this(type, new Bundle());
    }
}
