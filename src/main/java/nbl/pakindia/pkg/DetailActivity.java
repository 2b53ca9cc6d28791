/*
 * Shows the channel name passed in the intent's "name" extra in the activity_detail layout, and
 * reads nothing else from the intent.
 */
package nbl.pakindia.pkg;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import nbl.newbackendless.pak.india.tv.channels.R;

public class DetailActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detail);
		((TextView) findViewById(R.id.name)).setText(getIntent().getStringExtra("name"));
	}
}
