/*
 * Shows an alert by posting a main-thread task that starts the activity from
 * CoreBridge.getLoaderClass, passing title, body and action as one JSON string under
 * "alertActionKey". The context comes from setContext and is read when the task runs.
 */
package com.misarel.everisk.alert;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.misarel.everisk.util.CoreBridge;

import org.json.JSONObject;

public final class AlertSender
{
	private static AlertSender instance = new AlertSender();
	private Context context = null;

	private AlertSender()
	{
	}

	public static final AlertSender getInstance()
	{
		return instance;
	}

	public static void setContext(Context context)
	{
		// Once a non-null context is stored, later calls cannot replace it.
		if (instance.context == null)
			instance.context = context;
	}

	public final boolean showAlert(String alertTitle, String alertBody, String alertAction)
	{
		boolean success = false;

		try
		{
			final String title = alertTitle;
			final String body = alertBody;
			final String action = alertAction;

			// Starting the activity is moved to the main looper, so showAlert can be called from
			// any thread.
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable()
			{
				public final void run()
				{
					try
					{
						Intent intent = new Intent(context, CoreBridge.getLoaderClass());
						// Needed because the context may be a non-Activity context.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

						Bundle bd = new Bundle();
						String jsondata = null;
						JSONObject json = new JSONObject();

						json.put("title", title).put("body", body).put("action", action);
						jsondata = json.toString();
						bd.putString("alertActionKey", jsondata);
						intent.putExtras(bd);
						context.startActivity(intent);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			});

			// True means only that the task was queued; failures inside run are printed, not
			// returned.
			success = true;
		}
		catch (Exception exception)
		{
		}

		return success;
	}
}
