/*
 * Lists channels loaded from a Backendless table and opens each one in an external video player
 * after an ad. Startup runs as a chain: onCreate starts DownloadJSON, whose geo-IP lookup may set
 * locationFlag; then loadConfig reads inReviewFlag; then loadListData fills namesList and urlList,
 * and setListData binds them to the list. A click either opens DetailActivity, when either flag
 * equals currentVersion, or shows an ad and then calls playChannel. playChannel hands the stream
 * URL to the player, first fetching a code over HTTP to append when the URL is marked. One
 * ProgressDialog is reused through all of these steps.
 */
package nbl.pakindia.pkg;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.backendless.Backendless;
import com.backendless.BackendlessCollection;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.exceptions.BackendlessFault;
import com.backendless.persistence.BackendlessDataQuery;
import com.backendless.persistence.QueryOptions;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.startapp.android.publish.Ad;
import com.startapp.android.publish.AdEventListener;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;
import com.vungle.publisher.EventListener;
import com.vungle.publisher.VunglePub;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import nbl.newbackendless.pak.india.tv.channels.R;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity
{
	 /**
	  * Shared ad instance, tied to this activity by the listener below and by the onResume,
	  * onPause and onDestroy calls.
	  */
	 final VunglePub vunglePub = VunglePub.getInstance();
	private final EventListener vungleListener = new EventListener()
	{
		// Plays the channel once the video ad ends, using the row index saved in position before
		// playAd was called.
		@Override
		public void onAdEnd(final boolean wasCallToActionClicked)
		{
			playChannel(position);
		}

		@Override
		public void onAdStart()
		{
		}

		@Override
		public void onAdUnavailable(String reason)
		{
		}

		@Override
		public void onAdPlayableChanged(boolean isAdPlayable)
		{
		}

		@Override
		public void onVideoView(boolean isCompletedView, int watchedMillis, int videoDurationMillis)
		{
		}
	};
	/**
	 * Reused for each startup, loading and connecting step, with a new title each time; the
	 * success and failure paths dismiss it.
	 */
	ProgressDialog progress;
	InputStream inputStream = null;
	/**
	 * Body of the geo-IP response. It stays empty if the download fails, which makes the JSON
	 * parse in onPostExecute throw.
	 */
	String result = "";
	/**
	 * Set to currentVersion only when the lookup reports country code US or IN; otherwise it stays
	 * "no".
	 */
	String locationFlag;
	ListView listView;
	/**
	 * Parallel arrays filled by loadListData: row i shows namesList[i], and urlList[i] is what
	 * playChannel opens for it. Being static, they are shared by every instance.
	 */
	static String namesList[] =null;
	static String urlList[] =null;
	/**
	 * Replaced by the Configs row's inReviewApp when that is non-null, and compared with
	 * currentVersion on each click.
	 */
	String inReviewFlag;
	String currentVersion = "v1";
	String videourl;
	/**
	 * Index of the clicked row, stored before any ad starts so that the ad callbacks play the
	 * right channel.
	 */
	int position;
	String tokenCode;
	private StartAppAd startAppAd = new StartAppAd(this);
	AsyncHttpClient asyncHttpClient;
	/**
	 * Store intent built by customOnBack and reused by the Rate button in showDialog.
	 */
	Intent rateAppIntent = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		vunglePub.init(this, "YOUR_VUNGLE_APP_ID");
		vunglePub.setEventListeners(vungleListener);
		StartAppSDK.init(this, "YOUR_STARTAPP_APP_ID", false);
		setContentView(R.layout.activity_main);
		listView = findViewById(R.id.my_list);
		listView.setClickable(true);
		progress = new ProgressDialog(this);
		locationFlag = "no";
		// Both flags start as "no", which never equals currentVersion "v1", so clicks play streams
		// unless a later step changes a flag.
		inReviewFlag = "no";
		Backendless.initApp(this, "YOUR_BACKENDLESS_APP_ID", "YOUR_BACKENDLESS_SECRET_KEY", "v1");
		progress.setTitle("Initializing...");
		progress.setMessage("Please wait");
		progress.setCancelable(false);
		// The dialog stays up through the geo lookup and the config query, and loadConfig's
		// callbacks dismiss it.
		progress.show();
		new DownloadJSON().execute("");

	}


	public void loadConfig()
	{
		// Sorted by align ascending, one page of at most 100 rows; only the first row is used.
		String whereClause = "type != -1";
		BackendlessDataQuery dataQuery = new BackendlessDataQuery();
		dataQuery.setWhereClause(whereClause);
		QueryOptions queryOptions = new QueryOptions();
		queryOptions.addSortByOption("align ASC");
		queryOptions.setPageSize(100);
		dataQuery.setQueryOptions(queryOptions);
		Backendless.Persistence.of(Configs.class).find(dataQuery,
		new AsyncCallback<BackendlessCollection<Configs>>()
		{
			@Override
			public void handleResponse(BackendlessCollection<Configs> listData)
			{
				// An empty result or a null field leaves inReviewFlag at "no". Example: a first
				// row with inReviewApp "v1" makes every click open DetailActivity.
				Configs config = listData.getData().isEmpty() ? null : listData.getData().get(0);
				if (config != null && config.getInReviewApp() != null) inReviewFlag = config.getInReviewApp();
				progress.dismiss();
				// Chained here so that the list loads only after the flag is known.
				loadListData();

			}

			@Override
			public void handleFault(BackendlessFault fault)
			{
				// Any query fault shows a toast and ends the activity.
				progress.dismiss();
				Toast.makeText(getApplicationContext(), "Something went wrong, check your internet and try again!", Toast.LENGTH_LONG).show();
				finish();
			}

		});

	}
	public void loadListData()
	{
		progress.setTitle("Loading Data...");
		progress.setMessage("Please wait");
		progress.setCancelable(false);
		progress.show();
		String whereClause = "type != -1";
		BackendlessDataQuery dataQuery = new BackendlessDataQuery();
		dataQuery.setWhereClause(whereClause);
		QueryOptions queryOptions = new QueryOptions();
		queryOptions.addSortByOption("align ASC");
		queryOptions.setPageSize(100);
		dataQuery.setQueryOptions(queryOptions);
		Backendless.Persistence.of(PakIndia.class).find(dataQuery,
		new AsyncCallback<BackendlessCollection<PakIndia>>()
		{
			@Override
			public void handleResponse(BackendlessCollection<PakIndia> listData)
			{
				// Arrays are sized to the returned page, so at most 100 channels appear, in align
				// order.
				namesList = new String[listData.getData().size()];
				urlList = new String[listData.getData().size()];
				for (int i =0; i < listData.getData().size(); i++)
				{
					PakIndia channel = listData.getData().get(i);
					namesList[i] = channel.getName();
				    urlList[i] = channel.getLink();
					}
					progress.dismiss();
					setListData();
				}

				@Override
				public void handleFault(BackendlessFault fault)
				{
					progress.dismiss();
					Toast.makeText(getApplicationContext(), "Something went wrong, check your internet and try again!", Toast.LENGTH_LONG).show();
					finish();
				}

			});

		}

		public void setListData()
		{
			// Rows follow namesList order, so a clicked index maps directly into urlList.
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, android.R.id.text1, namesList);
			listView.setAdapter(adapter);
			setListItemClicked();
		}

		public void setListItemClicked()
		{
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int index, long id)
				{
					// If either flag equals "v1", the click opens DetailActivity with only the
					// channel name, and no ad or stream starts.
					if (inReviewFlag.equals(currentVersion) || locationFlag.equals(currentVersion))
					{
						Bundle bundle = new Bundle();
						bundle.putString("name", namesList[index]);
						Intent it = new Intent(MainActivity.this, DetailActivity.class);
						it.putExtras(bundle);
						startActivity(it);
					} else
					{
						// If the player is missing, a dialog offers its store page instead of an
						// ad.
						if (!isMXPlayerAvailable(MainActivity.this))
						{
							String url = "market://details?id=com.mxtech.videoplayer.ad";
							String message = "to play this stream you need MX Player, pressing OK will redirect you to store";
							String Title = "Install MX Player";
							MXPlayerInstall(MainActivity.this, Title, message, url);
						} else
						{
							position = index;
							progress.setTitle("Connecting...");
							progress.setMessage("Please wait");
							progress.setCancelable(false);
							progress.show();
							// A ready ad here plays the channel through onAdEnd; otherwise a
							// rewarded video is loaded.
							if (vunglePub.isAdPlayable())
							{
								vunglePub.playAd();

							} else
							{
								startAppAd.loadAd(StartAppAd.AdMode.REWARDED_VIDEO, new AdEventListener()
								{
									@Override
									public void onReceiveAd(Ad ad)
									{
										// playChannel runs before showAd. If the load fails, the
										// channel plays with no ad.
										playChannel(position);
										startAppAd.showAd();
									}

									@Override
									public void onFailedToReceiveAd(Ad ad)
									{
										playChannel(position);
									}
								});
							}
					}
				}
				}});
			// A separate ad load that runs once when the listener is set up, independent of any
			// click.
			startAppAd.loadAd(new AdEventListener()
			{
				@Override
				public void onReceiveAd(Ad ad)
				{
					startAppAd.showAd();
				}

				@Override
				public void onFailedToReceiveAd(Ad ad)
				{

				}
			});
	}

	public void playChannel(int index)
	{
       // The "token-" marker picks the path. Example: "token-Xtokenn-A,U,P" becomes
       // "Xtokenn-A,U,P" and goes through FetchTokenTask; an unmarked "X" goes straight to the
       // player.
       videourl = urlList[index].trim();
      if (videourl.contains("token-"))
        {
           videourl = videourl.replace("token-", "");
		   new FetchTokenTask().execute();

        } else
        {
          progress.dismiss();
          MXPlayerPlayUri("", videourl);
        }
	}

	// Splits the URL at "tokenn-"; the rest holds "authUrl,user,password" used to fetch a code appended to the URL
	public String fetchTokenCode()
	{
		// Index 1 requires "tokenn-" to be present in videourl. Example: "Xtokenn-A,U,P" gives
		// authInfo "A,U,P" and videourl "X"; A is the request URL, and U and P are the basic-auth
		// credentials.
		String authInfo = videourl.split("tokenn-")[1];
		videourl = videourl.split("tokenn-")[0];
		if (authInfo != null && !authInfo.equals(""))
		{
			asyncHttpClient = new AsyncHttpClient();
			asyncHttpClient.setBasicAuth(authInfo.split(",")[1], authInfo.split(",")[2]);
			// The request is started on the UI thread. Its handler dismisses the dialog and
			// launches the player, with the code appended on success and the bare URL on failure.
			MainActivity.this.runOnUiThread(new Runnable()
			{
				public void run()
				{
					asyncHttpClient.get(authInfo.split(",")[0], new AsyncHttpResponseHandler()
					{
						public void onFailure(Throwable error, String content)
						{
							progress.dismiss();
							MXPlayerPlayUri("", videourl);
						}

						public void onSuccess(String value)
						{
							progress.dismiss();
							tokenCode = value;
							videourl = videourl + tokenCode;
							MXPlayerPlayUri("", videourl);
						}
					});
				}
			});
			// The request is asynchronous, so this returns whatever tokenCode held before;
			// onSuccess sets the field when the code arrives.
			return tokenCode;
		} else
		{
			progress.dismiss();
			MXPlayerPlayUri("", videourl);
			return "";
		}
	}

	/**
	 * Runs fetchTokenCode off the UI thread. Only the splitting and client setup happen here,
	 * because the request itself is posted back to the UI thread.
	 */
	private class FetchTokenTask extends AsyncTask<Void, Void, String>
	{
		protected void onPreExecute()
		{
		}

		protected String doInBackground(Void[] params)
		{
			tokenCode = fetchTokenCode();
			return tokenCode;
		}

		protected void onPostExecute(String value)
		{
		}

		protected void onProgressUpdate(Void[] values)
		{
		}
	}


	/**
	 * Rechecks for the player because this is reached from ad callbacks and token handlers as well
	 * as from clicks.
	 */
	public void MXPlayerPlayUri(String name, String uri)
	{
		if (!isMXPlayerAvailable(MainActivity.this))
		{
			String url = "market://details?id=com.mxtech.videoplayer.ad";
			String message = "to play this stream you need MX Player, pressing OK will redirect you to store";
			String Title = "Install MX Player";
			MXPlayerInstall(MainActivity.this, Title, message, url);
		} else
		{
			Intent intent = new Intent(Intent.ACTION_VIEW);
			Uri videoUri = Uri.parse(uri);
			intent.setClassName("com.mxtech.videoplayer.ad", "com.mxtech.videoplayer.ad.ActivityScreen");
		    intent.setData(videoUri);
		    intent.setPackage("com.mxtech.videoplayer.ad");
		    startActivity(intent);
		}
	}

	/**
	 * An installed package answers getPackageInfo; NameNotFoundException means it is absent.
	 */
	public static boolean isMXPlayerAvailable(Context context)
	{
		PackageManager packageManager = context.getPackageManager();
		boolean app_installed;
		try
		{
			packageManager.getPackageInfo("com.mxtech.videoplayer.ad", PackageManager.GET_ACTIVITIES);
			app_installed = true;
		} catch (PackageManager.NameNotFoundException e)
		{
			app_installed = false;
		}
		return app_installed;
	}

	/**
	 * Yes opens url in a new task kept out of recents; No only closes the dialog.
	 */
	public static void MXPlayerInstall(final Context context, String Title, String Message, final String url)
	{
		new AlertDialog.Builder(context)
				.setTitle(Title)
				.setMessage(Message)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
								intent.setData(Uri.parse(url));
								context.startActivity(intent);
							}
						})
				.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
					}
				})
				.setIcon(android.R.drawable.ic_dialog_info)
				.show();
	}

	private class DownloadJSON extends AsyncTask<String, Void, Void>
	{
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(String... args)
		{
			// Geo-IP endpoint expected to return JSON with a country_code field.
			String url_select = "http://www.telize.com/geoip";
			try
			{
				HttpClient httpclient = new DefaultHttpClient();
				HttpResponse httpResponse = httpclient.execute(new HttpGet(url_select));
				inputStream = httpResponse.getEntity().getContent();
			} catch (Exception e)
			{
				// On request failure result stays empty, and onPostExecute still runs.
				return null;
			}
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "utf-8"), 8))
			{
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null)
				{
					sb.append(line + "\n");
				}
				result = sb.toString();
			} catch (Exception e)
			{
				// result stays empty: onPostExecute then loads the config without a location
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void v)
		{
			try
			{
				// An empty or non-JSON result, or a missing country_code, throws JSONException,
				// which only skips the flag; loadConfig runs on both paths.
				JSONObject json = new JSONObject(result);
				if (json.getString("country_code").equals("US") || json.getString("country_code").equals("IN"))
				{
					locationFlag = currentVersion;
				}
				loadConfig();
			} catch (JSONException e)
			{
			    loadConfig();
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		vunglePub.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		vunglePub.onPause();
	}

	@Override
	public void onBackPressed()
	{
		customOnBack();


	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Detaches the listener set in onCreate from the shared ad instance.
		vunglePub.clearEventListeners();
	}

	public void customOnBack()
	{

		Uri uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
		rateAppIntent = new Intent(Intent.ACTION_VIEW, uri);
		// The rate dialog appears only when some activity can handle the store URI; otherwise back
		// just finishes.
		if ((getPackageManager().queryIntentActivities(rateAppIntent, 0)).size() > 0)
		{
			showDialog(this, "Rate The App", "Your 5 star rating will motivate us to add more channels");

		} else
		{
			finish();
		}
	}

	/**
	 * Exit finishes the activity. Rate opens the store page through rateAppIntent and leaves this
	 * activity open.
	 */
	public void showDialog(Activity activity, String title, CharSequence message)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		if (title != null) builder.setTitle(title);

		builder.setMessage(message);
		builder.setPositiveButton("Exit", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				finish();
			}
		});
		builder.setNegativeButton("Rate", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				startActivity(rateAppIntent);
			}
		});
		builder.show();
	}


}
