/*
 * Shared Observable through which login replies reach whatever observers are registered; each
 * notifyObservers call reaches all of them, because the override marks the state changed before
 * delegating.
 */
package com.elrotro.mgarden.login;

import java.util.Observable;

/**
 * Singleton source of login replies: the H5 login page posts the server's login JSON here, and the
 * login screen, registered as an observer, logs the user in with it.
 */
public class LoginNotifier extends Observable {
    /**
     * Created eagerly at class load, so getInstance never returns null.
     */
    private static final LoginNotifier instance = new LoginNotifier();

    private LoginNotifier() {
    }

    public static LoginNotifier getInstance() {
        return instance;
    }

    /**
     * Observable only notifies while marked changed, so every post marks it first.
     */
    @Override
    public void notifyObservers(Object arg) {
        setChanged();
        super.notifyObservers(arg);
    }
}
