/*
 * Its static helpers also serve MainActivityTest: launch and tap wrap activity setup and a row
 * click in idleUntil, and run chains them. Polling is needed because the activity's results reach
 * the main looper only after a delay, so a single idle is not enough.
 */
package nbl.pakindia.pkg;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.backendless.Backendless;

import java.util.function.BooleanSupplier;

import localhost.Servers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start: plays the host's part under Robolectric. It starts the server stand-ins, starts MainActivity as the
 * launcher would with MX Player installed, prints the channels, and with -Drow=N taps that row and prints what it started.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher
{
	/**
	 * The URL must be set before the activity is built so that its Backendless calls reach Servers
	 * rather than the real service.
	 */
	static ActivityController<MainActivity> controller()
	{
		Backendless.setUrl(Servers.URL);
		return Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	/** Runs the main looper, as the device would, until done or 10 s have passed. */
	static void idleUntil(BooleanSupplier done) throws InterruptedException
	{
		// Each round drains the looper, then sleeps so delayed work can arrive. On timeout it
		// returns silently, leaving any failure to the callers' own checks.
		for (int i = 0; i < 200; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) return;
			Thread.sleep(50);
		}
	}

	/** Starts MainActivity and waits until its list is filled or it has ended. */
	static MainActivity launch() throws InterruptedException
	{
		MainActivity activity = controller().setup().get();
		// A loaded list sets the adapter, while a failed load finishes the activity, so either one
		// ends the wait.
		idleUntil(() -> activity.listView.getAdapter() != null || activity.isFinishing());
		return activity;
	}

	static void installMxPlayer()
	{
		PackageInfo mxPlayer = new PackageInfo();
		// A package name alone is enough for the package manager to report MX Player as installed.
		mxPlayer.packageName = "com.mxtech.videoplayer.ad";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(mxPlayer);
	}

	/** Taps a row and waits for what it starts: the activity's intent, or null when it shows a dialog. */
	static Intent tap(MainActivity activity, int row) throws InterruptedException
	{
		activity.listView.performItemClick(null, row, row);
		// The wait ends once an activity start is queued or the latest dialog is anything but a
		// progress dialog. Peek leaves the intent queued for the call below.
		idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null
				|| !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void run() throws Exception
	{
		Servers.start();
		installMxPlayer();
		MainActivity activity = launch();
		for (int i = 0; i < activity.listView.getCount(); i++) System.out.println(i + ": " + activity.listView.getItemAtPosition(i));
		String row = System.getProperty("row");
		// Without -Drow only the list is printed.
		if (row == null) return;
		Intent started = tap(activity, Integer.parseInt(row));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println(started != null
				? "Started " + started.getComponent().flattenToShortString() + " data " + started.getData() + " name " + started.getStringExtra("name")
				: "Dialog " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
	}
}
