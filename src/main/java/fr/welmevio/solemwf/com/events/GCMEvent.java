/*
 * Immutable event of two strings; the push listener posts it with a null message.
 */
package fr.welmevio.solemwf.com.events;

public class GCMEvent {
    public final String type;
    public final String message;

    public GCMEvent(String type, String message) {
        this.type = type;
        this.message = message;
    }
}
