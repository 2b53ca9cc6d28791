// Stand-in for the Vungle ad SDK, which no registry serves: it keeps its listeners, and no ad is ever cached here.
package com.vungle.publisher;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VunglePub
{
	private static final VunglePub instance = new VunglePub();
	private final List<EventListener> listeners = new ArrayList<>();

	public static VunglePub getInstance()
	{
		return instance;
	}

	public void init(Context context, String appId)
	{
	}

	public void setEventListeners(EventListener... eventListeners)
	{
		listeners.clear();
		listeners.addAll(Arrays.asList(eventListeners));
	}

	public void clearEventListeners()
	{
		listeners.clear();
	}

	public boolean isAdPlayable()
	{
		return false;
	}

	/**
	 * Shows nothing: each listener gets onAdStart then onAdEnd(false) at once, unlike Vungle,
	 * which plays a video ad first.
	 */
	public void playAd()
	{
		for (EventListener listener : new ArrayList<>(listeners))
		{
			listener.onAdStart();
			listener.onAdEnd(false);
		}
	}

	public void onResume()
	{
	}

	public void onPause()
	{
	}
}
