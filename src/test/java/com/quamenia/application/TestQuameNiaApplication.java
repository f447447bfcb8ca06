/*
 * Starts BackendServer before the app's own onCreate and turns a start failure into an
 * IllegalStateException, so no test runs without the server.
 */
package com.quamenia.application;

import stubserver.BackendServer;

/**
 * The application of every Robolectric test (robolectric.properties): the app's own, started after the backend
 * stand-in, so that Tools.SERVER, read once when Tools loads, is always the stand-in and never the fixed address.
 */
public class TestQuameNiaApplication extends QuameNiaApplication {

	@Override
	public void onCreate() {
		try {
			BackendServer.running();
		} catch (Exception e) {
			throw new IllegalStateException("backend stand-in did not start", e);
		}
		super.onCreate();
	}
}
