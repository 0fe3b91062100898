/*
 * A single shared Observable that hands the object given to notifyObservers to every registered
 * observer. Callers reach it through getInstance and add their observers to that one instance.
 */
package com.elrotro.mgarden.popup;

import java.util.Observable;

/**
 * Tells the home stage that the user signed in through a web page: the page's login result is
 * passed to notifyObservers.
 */
public class SyncNotifier extends Observable {
    /**
     * Created eagerly when the class loads, so getInstance never returns null and needs no
     * locking.
     */
    private static final SyncNotifier instance = new SyncNotifier();

    public static SyncNotifier getInstance() {
        return instance;
    }

    /** Marks the notifier changed first, so every call reaches the observers. */
    @Override
    public void notifyObservers(Object arg) {
        setChanged();
        super.notifyObservers(arg);
    }
}
