/*
 * Hands the EdgeBLEService instance to a client in the same process through getService.
 */
package com.ralmeza.edgelib;

import android.os.Binder;

/* for local bindings to bleservice */
public class EdgeBinder extends Binder {
	final EdgeBLEService service;

	public EdgeBinder(EdgeBLEService service) {
		this.service = service;
	}

	EdgeBLEService getService() {
		return service;
	}
}
