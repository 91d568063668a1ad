/*
 * Only logs the "clicked" extra of a received broadcast. It does not handle the notification tap
 * or pass anything on.
 */
package plugin.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class NotificationReceiver extends BroadcastReceiver {
    String TAG = "richNotificationsPlugin";
    public NotificationReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG,"NotificationReceiver onReceive Called");

        String value = intent.getStringExtra("clicked");
        Log.d(TAG,"NotificationReceiver Value : " + value);
    }
}
