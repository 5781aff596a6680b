/*
 * Stand-in for the nend ad SDK's banner (net.nend.android.NendAdView), which no registry serves.
 * No ad server is asked: the view is a plain "Ad" box, and loadAd answers on the main thread
 * through the listener that it has been handed, as a loaded banner does.
 */
package net.nend.android;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

public class NendAdView extends TextView {
	private NendAdListener mListener;

	/**
	 * spotId and apiKey are ignored here; the library's banner uses them to request its ad.
	 */
	public NendAdView(Context context, int spotId, String apiKey) {
		super(context);
		setText("Ad");
		setTextColor(Color.BLACK);
		setBackgroundColor(Color.LTGRAY);
	}

	public void setListener(NendAdListener listener) {
		mListener = listener;
	}

	public void loadAd() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (mListener != null) mListener.onReceiveAd(NendAdView.this);
			}
		});
	}
}
