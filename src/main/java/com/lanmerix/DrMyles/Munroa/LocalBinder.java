/*
 * Lets a client bound in the same process reach the object it was made with, through getService.
 */
package com.lanmerix.DrMyles.Munroa;

import android.os.Binder;

/**
 * A binder that hands a bound client the service itself.
 */
public class LocalBinder<T> extends Binder {

    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
