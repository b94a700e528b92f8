/*
 * Callback interface whose single method receives a CustomProgressNewDialog instance.
 */
package com.elteren.npd.properties;

import com.elteren.npd.dialogs.CustomProgressNewDialog;

public interface IOtpCallbackListner {
	public void otpCallbaclListener(CustomProgressNewDialog customProgressDialog);
}
