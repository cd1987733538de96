/*
 * Immutable event carrying only a string type.
 */
package fr.welmevio.solemwf.com.events;

public class UserEvent {
    public final String type;

    public UserEvent(String type) {
        this.type = type;
    }
}
