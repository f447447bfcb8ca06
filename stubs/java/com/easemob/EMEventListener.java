/*
 * Stand-in for the Easemob chat SDK's com.easemob.EMEventListener: receives the chat events of the
 * signed-in user (messages that arrive), on the client's poll thread.
 */
package com.easemob;

public interface EMEventListener {
	void onEvent(EMNotifierEvent event);
}
