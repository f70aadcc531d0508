/*
 * Callback for a hide event and for visibility changes, with the new state.
 */
package com.mivorio.dev137436.app228491;

public interface VisibilityCallback {
	void onHide();
	void onVisibilityChanged(boolean visible);
}
