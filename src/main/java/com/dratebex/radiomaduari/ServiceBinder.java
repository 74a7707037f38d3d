/*
 * Wraps a service instance in a Binder so that onBind can return it and a client in the same
 * process can cast back and call getService.
 */
package com.dratebex.radiomaduari;

import android.os.Binder;

/**
 * Returned from onBind. A client in the same process takes the service itself from it.
 */
public class ServiceBinder<T> extends Binder
{
    private final T service;

    public ServiceBinder(T service)
    {
        this.service = service;
    }

    public T getService()
    {
        return service;
    }
}
