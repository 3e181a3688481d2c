/*
 * Static shortcuts onto the default EventBus: r registers, p posts and u unregisters, while
 * getInstance and i both return the shared bus.
 */
package com.syrafen.common;

import org.greenrobot.eventbus.EventBus;

class B {
	protected static final EventBus BUS = EventBus.getDefault();
	
	public static EventBus getInstance() {
		return BUS;
	}
	
	public static void r(Object subscriber) {
		BUS.register(subscriber);
	}
	
	public static void p(Object event) {
		BUS.post(event);
	}
	
	public static void u(Object subscriber) {
		BUS.unregister(subscriber);
	}
	
	public static EventBus i() {
		return BUS;
	}
	
	protected B() {}
}
