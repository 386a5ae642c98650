package com.dalmero.onedirectionmusikoffline;

import android.os.Binder;

/**
 * Hands a local service to the components bound to it.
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
