/*
 * Maps each notification name to a lazily created Observable that remembers its name. One observer
 * can therefore listen to several names and tell them apart through
 * getNotificationNameFromObservable. Posting to a name nobody registered does nothing and creates
 * no entry.
 */
package com.draberel.antiradar.logic.common.notification;

import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The app's event bus: one Observable per notification name. Observers are told synchronously, on the
 * posting thread, with the posted object; adding the same observer twice is harmless.
 */
public class NotificationCenter {

    private static final NotificationCenter instance = new NotificationCenter();

    private final Map<String, NamedObservable> observables = new ConcurrentHashMap<>();

    public static NotificationCenter getInstance() {
        return instance;
    }

    public void addObserver(String name, Observer observer) {
        observable(name).addObserver(observer);
    }

    public void removeObserver(String name, Observer observer) {
        NamedObservable observable = observables.get(name);
        if (observable != null) {
            observable.deleteObserver(observer);
        }
    }

    public void postNotification(String name, Object object) {
        NamedObservable observable = observables.get(name);
        if (observable != null) {
            observable.post(object);
        }
    }

    public String getNotificationNameFromObservable(Observable observable) {
        // Returns an empty string for any Observable not created by this class.
        return observable instanceof NamedObservable ? ((NamedObservable) observable).name : "";
    }

    private NamedObservable observable(String name) {
        // computeIfAbsent on a ConcurrentHashMap creates at most one Observable per name, even
        // when threads register at the same time.
        return observables.computeIfAbsent(name, NamedObservable::new);
    }

    private static class NamedObservable extends Observable {
        private final String name;

        NamedObservable(String name) {
            this.name = name;
        }

        void post(Object object) {
            // notifyObservers only notifies while the changed flag is set and clears it
            // afterwards, so each post must set it again.
            setChanged();
            notifyObservers(object);
        }
    }
}
