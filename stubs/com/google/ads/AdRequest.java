// Stand-in for the ad service's AdRequest: what the app asks an AdView to load.
package com.google.ads;

public class AdRequest {
	public enum ErrorCode {
		NO_FILL
	}

	private boolean testing;

	public void setTesting(boolean testing) {
		this.testing = testing;
	}
}
