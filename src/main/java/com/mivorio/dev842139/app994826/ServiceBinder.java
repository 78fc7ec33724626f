/*
 * A binder that carries a reference to the service object itself, for clients in the same process.
 */
package com.mivorio.dev842139.app994826;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder of a local service: clients read the service through serviceReference. The reference is
 * weak, so a client holding the binder does not keep a destroyed service alive; get() may give null.
 */
public class ServiceBinder<T> extends Binder
{
	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service)
	{
		serviceReference = new WeakReference<T>(service);
	}
}
