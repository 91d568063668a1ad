/*
 * Builds and posts a notification when an alarm broadcast arrives, using the title, message, badge
 * count, asset names for an image and a sound, and a "custom" string list carried in the incoming
 * intent's extras. Tapping the notification reopens CoronaActivity with the custom list and a
 * "clicked" extra attached. The image is decoded straight from the app's assets, while the sound
 * asset is first copied into the cache directory so it can be handed out as a FileProvider content
 * URI. Either extra is added only when its loading succeeded.
 */
package plugin.library;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.ansca.corona.CoronaActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import plugin.richNotifications.LuaLoader;

public class AlarmReceiver extends BroadcastReceiver {
    String TAG = "richNotificationsPlugin";

    public AlarmReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent){
        showNotification(context, intent);
    }

    void showNotification(Context context,Intent intentPassed) {

        String title = intentPassed.getStringExtra("title");
        String message = intentPassed.getStringExtra("message");
        Bundle extras = intentPassed.getExtras();
        // A missing "badge" extra reads as 0.
        int badge = extras.getInt("badge");
        String sound = intentPassed.getStringExtra("sound");
        String imageURL = intentPassed.getStringExtra("imageURL");
        ArrayList<String> customArray = intentPassed.getStringArrayListExtra("custom");
        Intent intent = new Intent(context, CoronaActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putStringArrayListExtra("custom", customArray);
        intent.putExtra("clicked", "Notification Clicked");
        // With request code 0 and FLAG_UPDATE_CURRENT, every notification shares one
        // PendingIntent, so a later alarm's "custom" list replaces the extras of earlier,
        // still-visible notifications. FLAG_IMMUTABLE is required from Android 12 on.
        int flags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, flags);

        Bitmap bitmapImage = null;
        Uri soundUri = null;
        // Both loads share one try block, so if the image asset cannot be opened the sound copy is
        // skipped too and soundUri stays null.
        try {
            InputStream imageStream = context.getAssets().open(imageURL);
            bitmapImage = BitmapFactory.decodeStream(imageStream);
            imageStream.close();

            InputStream inputStream = context.getAssets().open(sound);

            File file = context.getCacheDir();
            // The sound asset is copied into the cache so it can be referenced by a content URI of
            // the app's FileProvider. The same name is reused, so each alarm overwrites the previous
            // copy.
            File temporaryFile = new File(file, sound);

            // Create a FileOutputStream to write the contents from the InputStream to the temporary
            // file.
            FileOutputStream fileOutputStream = new FileOutputStream(temporaryFile);

            // Create a byte array buffer to hold the data read from the InputStream.
            byte[] buffer = new byte[1024];
            int bytesRead;

            // Read the contents from the InputStream and write them to the temporary file.
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                fileOutputStream.write(buffer, 0, bytesRead);
            }

            // Close the streams.
            inputStream.close();
            fileOutputStream.close();

            // getUriForFile throws IllegalArgumentException unless a provider with this authority
            // is configured to cover the cache directory.
            soundUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", temporaryFile);

        } catch (IOException e) {
            e.printStackTrace();
        }

        // From Android 8 on, a channel with this id must already exist or the notification is not
        // shown.
        String CHANNEL_ID = LuaLoader.NOTIFICATION_CHANNEL_ID;// The id of the channel.
        long timeNow = System.currentTimeMillis();

        NotificationCompat.Builder notificationBuilder;
        NotificationManager notificationManager;

        notificationBuilder = new NotificationCompat
                .Builder(context,CHANNEL_ID)
                .setSmallIcon(context.getResources()
                        .getIdentifier( "ic_launcher", "mipmap", context.getPackageName() ))
                .setContentTitle(title)
                .setContentText(message)
                .setNumber(badge)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        if(bitmapImage != null) {
            // Passing null to bigLargeIcon hides the large icon while the picture is expanded, so
            // the image is not shown twice.
            notificationBuilder
                    .setLargeIcon(bitmapImage)
                    .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmapImage)
                            .bigLargeIcon((Bitmap) null));
        }

        if(soundUri != null){
            // On Android 8 and later the channel's sound is used instead of this one.
            notificationBuilder
                    .setSound(soundUri);
        }

        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Using the current time as the id keeps each alarm's notification separate. The cast
        // keeps only the low 32 bits, so two alarms in the same millisecond replace each other.
        notificationManager.notify((int)timeNow,notificationBuilder.build());
    }
}
