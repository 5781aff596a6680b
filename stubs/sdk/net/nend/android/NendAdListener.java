/*
 * Stand-in for the nend ad SDK's listener (net.nend.android.NendAdListener), which no registry
 * serves: only the members that FAdView implements.
 */
package net.nend.android;

public interface NendAdListener {
	void onReceiveAd(NendAdView view);

	void onFailedToReceiveAd(NendAdView view);

	void onClick(NendAdView view);

	void onDismissScreen(NendAdView view);
}
