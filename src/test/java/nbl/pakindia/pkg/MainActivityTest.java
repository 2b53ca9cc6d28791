package nbl.pakindia.pkg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.TextView;

import localhost.Servers;
import nbl.newbackendless.pak.india.tv.channels.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	/**
	 * start reloads the seed data each time, so one test's SQL changes never reach the next.
	 */
	@Before
	public void freshData() throws Exception
	{
		Servers.start();
	}

	@Test
	public void startSetsLayoutAndShowsInitializing() throws Exception
	{
		// Without GeoRanges the geo lookup fails, which is the case the final count checks.
		Servers.sql("DROP TABLE GeoRanges");
		MainActivity activity = Launcher.controller().create().get();
		assertNotNull(activity.findViewById(R.id.my_list));
		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(progress.isShowing());
		assertEquals("Initializing...", shadowOf(progress).getTitle());
		Launcher.idleUntil(() -> activity.listView.getAdapter() != null);
		// The pause and extra idle let late work from the failed lookup run before the shown
		// dialogs are counted.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("a failed geo lookup loads the list once", 2, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void listShowsVisibleChannelsInAlignOrder() throws Exception
	{
		ListAdapter list = Launcher.launch().listView.getAdapter();
		String[] names = new String[list.getCount()];
		for (int i = 0; i < names.length; i++) names[i] = (String) list.getItem(i);
		// The names and their order come from the seed data in stubs/data.sql.
		assertEquals("[News 24, Sports HD, Music Live, Token TV]", java.util.Arrays.toString(names));
	}

	@Test
	public void reviewConfigOpensDetailWithName() throws Exception
	{
		// Marks the config row with align 2 as in review, so tapping row 1 opens DetailActivity.
		Servers.sql("UPDATE Configs SET inReviewApp = ? WHERE align = ?", "v1", 2);
		Intent started = Launcher.tap(Launcher.launch(), 1);
		assertEquals(DetailActivity.class.getName(), started.getComponent().getClassName());
		// Replaying the intent into a real DetailActivity checks that the name extra reaches its
		// view.
		TextView name = Robolectric.buildActivity(DetailActivity.class, started).setup().get().findViewById(R.id.name);
		assertEquals("Sports HD", name.getText().toString());
		Servers.sql("UPDATE Configs SET inReviewApp = NULL");
		// With inReviewApp cleared, the same tap only shows a dialog, so tap returns null.
		assertNull(Launcher.tap(Launcher.launch(), 1));
		Servers.sql("DELETE FROM Configs");
		// An empty Configs table still lets all four channels load.
		assertEquals(4, Launcher.launch().listView.getCount());
	}

	@Test
	public void usCallerOpensDetailWithoutReviewConfig() throws Exception
	{
		Servers.sql("INSERT INTO GeoRanges VALUES (?, ?, ?)", "127.0.0.0", "127.255.255.255", "US");
		Intent started = Launcher.tap(Launcher.launch(), 0);
		assertEquals(DetailActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("News 24", started.getStringExtra("name"));
	}

	@Test
	public void serverDownShowsToastAndFinishes() throws Exception
	{
		// With the HTTP server stopped, launch returns once the activity is finishing, since no
		// list ever arrives.
		Servers.stop();
		MainActivity activity = Launcher.launch();
		assertTrue(activity.isFinishing());
		assertEquals("Something went wrong, check your internet and try again!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void unknownCountryWithoutMxPlayerOffersInstall() throws Exception
	{
		MainActivity activity = Launcher.launch();
		// The seed data gives the caller no country and MX Player is absent, so the tap shows a
		// dialog instead of starting anything.
		assertNull(Launcher.tap(activity, 0));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Install MX Player", shadowOf(dialog).getTitle());
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals(Uri.parse("market://details?id=com.mxtech.videoplayer.ad"), shadowOf(activity).getNextStartedActivity().getData());
	}

	@Test
	public void mxPlayerPlaysLinkAfterAd() throws Exception
	{
		Launcher.installMxPlayer();
		MainActivity activity = Launcher.launch();
		Intent started = Launcher.tap(activity, 0);
		// The Connecting... dialog is still the latest one, because tap stopped waiting as soon as
		// the player's intent was queued.
		assertEquals("Connecting...", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertEquals(new ComponentName("com.mxtech.videoplayer.ad", "com.mxtech.videoplayer.ad.ActivityScreen"), started.getComponent());
		assertEquals(Uri.parse("http://localhost/live/news.m3u8"), started.getData());
		// The stub ad ends at once, and the activity then starts the same link again.
		activity.vunglePub.playAd();
		assertEquals(started.getData(), shadowOf(activity).getNextStartedActivity().getData());
	}

	@Test
	public void tokenLinkGetsCodeOnlyWithValidCredentials() throws Exception
	{
		Launcher.installMxPlayer();
		MainActivity activity = Launcher.launch();
		String played = Launcher.tap(activity, 3).getDataString();
		// The key server's random UUID, 36 hex digits and dashes, follows key=.
		assertTrue(played, played.matches("http://localhost/live/token\\.m3u8\\?key=[0-9a-f-]{36}"));
		// Changed passwords make the key server answer 401, after which the link is played with an
		// empty key.
		Servers.sql("UPDATE Viewers SET password = ?", "changed");
		assertEquals("http://localhost/live/token.m3u8?key=", Launcher.tap(activity, 3).getDataString());
	}

	@Test
	public void backAsksForRatingOnlyWithMarketApp() throws Exception
	{
		MainActivity activity = Launcher.launch();
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		ResolveInfo market = new ResolveInfo();
		market.activityInfo = new ActivityInfo();
		market.activityInfo.packageName = "market";
		// Once an app resolves rateAppIntent, back shows the rating dialog instead of finishing.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(activity.rateAppIntent, market);
		activity = Launcher.launch();
		activity.onBackPressed();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Rate The App", shadowOf(dialog).getTitle());
		click(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(activity.rateAppIntent, shadowOf(activity).getNextStartedActivity());
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	/**
	 * Idling after the click lets the button's handler take effect before the assertions run.
	 */
	private static void click(AlertDialog dialog, int button)
	{
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
