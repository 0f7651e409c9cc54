// Stand-in for the core's alert activity (util/LoaderNames.ENTRY_CLASS): AlertSender starts it
// with the "alertActionKey" extra, JSON {"title", "body", "action"}. Test source only.
package com.misarel.everisk.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import org.json.JSONObject;

public class AlertActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        JSONObject alert;
        try {
            alert = new JSONObject(getIntent().getStringExtra("alertActionKey"));
        } catch (Exception e) {
            alert = new JSONObject();
        }
        new AlertDialog.Builder(this)
                .setTitle(alert.optString("title"))
                .setMessage(alert.optString("body"))
                .setCancelable(false)
                .setPositiveButton(alert.optString("action", "OK"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .show();
    }
}
