// Stand-in for the StartApp ad SDK: told whether an ad came.
package com.startapp.android.publish;

public interface AdEventListener
{
	void onReceiveAd(Ad ad);

	void onFailedToReceiveAd(Ad ad);
}
