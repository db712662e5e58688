// Stand-in for the Fabric API (not the real one): an event is the list of its listeners.
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Event<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();

    public void register(T listener) {
        listeners.add(listener);
    }

    /** The stand-in game fires an event by calling each listener. */
    public List<T> listeners() {
        return listeners;
    }
}
