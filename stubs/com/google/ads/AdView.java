// Stand-in for the ad service's banner view. There is no ad network here: each loadAd ends, after
// a delay that stands for the network, in onFailedToReceiveAd(NO_FILL). No ad is ever shown.
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View implements Ad {
	private static final long NETWORK_DELAY_MS = 3000;
	private AdListener listener;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		postDelayed(new Runnable() {
			public void run() {
				if (listener != null) {
					listener.onFailedToReceiveAd(AdView.this, AdRequest.ErrorCode.NO_FILL);
				}
			}
		}, NETWORK_DELAY_MS);
	}
}
