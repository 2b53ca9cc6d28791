// Stand-in for the Vungle ad SDK's listener: the calls an ad makes.
package com.vungle.publisher;

public interface EventListener
{
	void onAdEnd(boolean wasCallToActionClicked);

	void onAdStart();

	void onAdUnavailable(String reason);

	void onAdPlayableChanged(boolean isAdPlayable);

	void onVideoView(boolean isCompletedView, int watchedMillis, int videoDurationMillis);
}
