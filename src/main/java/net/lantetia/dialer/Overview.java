/*
 * Lists every StateRegister group with its key-value pairs as plain text. The text is rebuilt in
 * onResume, so coming back to the screen shows the current values.
 */
package net.lantetia.dialer;

import GarleLin.Overview.StateRegister;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import java.util.Map;

/**
 * Diagnostics overview (opened from the connection test screen): every group of StateRegister with its values.
 */
public class Overview extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.overview);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		StringBuilder text = new StringBuilder();
		// Each group prints its name, followed by one indented "key: value" line per entry, for
		// example "  port: 5060". The order is whatever order the maps iterate in.
		for (Map.Entry<String, Map<String, String>> group : StateRegister.instance.GetAll().entrySet())
		{
			text.append(group.getKey()).append('\n');
			for (Map.Entry<String, String> value : group.getValue().entrySet())
			{
				text.append("  ").append(value.getKey()).append(": ").append(value.getValue()).append('\n');
			}
		}
		((TextView) findViewById(R.id.OverviewText)).setText(text);
	}
}
