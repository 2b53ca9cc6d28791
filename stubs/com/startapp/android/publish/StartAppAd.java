// Stand-in for the StartApp ad SDK: an ad is received at once and shows nothing.
package com.startapp.android.publish;

import android.content.Context;

public class StartAppAd extends Ad
{
	public enum AdMode
	{
		REWARDED_VIDEO
	}

	public StartAppAd(Context context)
	{
	}

	public void loadAd(AdEventListener listener)
	{
		listener.onReceiveAd(this);
	}

	/**
	 * Ignores mode; rewarded ads load like plain ones.
	 */
	public void loadAd(AdMode mode, AdEventListener listener)
	{
		listener.onReceiveAd(this);
	}

	public boolean showAd()
	{
		return false;
	}
}
