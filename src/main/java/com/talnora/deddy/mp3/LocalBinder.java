package com.talnora.deddy.mp3;

import android.app.Service;
import android.os.Binder;

/**
 * Hands a bound client in the same process the service itself.
 */
class LocalBinder<T extends Service> extends Binder {

	private final T service;

	LocalBinder(T service) {
		this.service = service;
	}

	T getService() {
		return service;
	}
}
