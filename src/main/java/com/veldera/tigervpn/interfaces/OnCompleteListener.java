/*
 * Callback receiving an error flag plus an untyped result object.
 */
package com.veldera.tigervpn.interfaces;

public interface OnCompleteListener {
	public void onComplete(boolean errors, Object obj);
}
