/*
 * Wraps each app-level Observer in a java.util.Observer adapter and registers the adapter with
 * NotificationCenter. Adapters are kept per name and observer, so removal can find the exact
 * object that was registered.
 */
package com.draberel.antiradar.logic.common.notification;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A listener-style view of NotificationCenter: every post of a name reaches its observers, with the posted
 * object under the key "object".
 */
public class NewNotificationCenter {

    public static final NewNotificationCenter instance = new NewNotificationCenter();

    public interface Observer {
        void onNotification(String name, Map<String, Object> data);
    }

    private final Map<String, Map<Observer, java.util.Observer>> adapters = new ConcurrentHashMap<>();

    public void addObserver(final String name, final Observer observer) {
        Map<Observer, java.util.Observer> forName = adapters.computeIfAbsent(name, key -> new ConcurrentHashMap<>());
        // computeIfAbsent reuses the adapter of an observer already added under this name. A
        // second add therefore registers the same adapter again, and the Observable ignores the
        // duplicate.
        java.util.Observer adapter = forName.computeIfAbsent(observer,
                key -> (observable, object) -> key.onNotification(name, Collections.singletonMap("object", object)));
        NotificationCenter.getInstance().addObserver(name, adapter);
    }

    public void removeObserver(String name, Observer observer) {
        Map<Observer, java.util.Observer> forName = adapters.get(name);
        // A name or observer that was never added is ignored.
        java.util.Observer adapter = forName != null ? forName.remove(observer) : null;
        if (adapter != null) {
            NotificationCenter.getInstance().removeObserver(name, adapter);
        }
    }
}
