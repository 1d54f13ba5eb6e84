// Stand-in for the Paper API: only the members ShadowBasics calls, written from its callers.
package org.bukkit.event;

public class EventException extends Exception {

    public EventException(Throwable cause) {
        super(cause);
    }
}
