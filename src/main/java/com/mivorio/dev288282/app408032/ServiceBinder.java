/*
 * Wraps a service in a binder that holds it only weakly, so a client casts the binder it receives
 * and reads the service from serviceRef.
 */
package com.mivorio.dev288282.app408032;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a bound service returns from onBind. Clients cast the IBinder they get to this class
 * and take the service from serviceRef. The reference is weak, so a binder still held by a client
 * does not keep a destroyed service alive.
 */
public class ServiceBinder<S extends Service> extends Binder {
	public final WeakReference<S> serviceRef;

	public ServiceBinder(S service) {
		// serviceRef.get() returns null once the service has been collected, so a client must
		// check the result before using it.
		serviceRef = new WeakReference<S>(service);
	}
}
