/*
 * Registers the notification channel that the messaging service posts to when the app starts. It
 * then builds and starts a Firebase app from string resources, but only if an app id is configured
 * and no Firebase app exists yet.
 */
package com.alvifen.app;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.alvifen.patient.R;

public final class MediApplication extends Application {
  @Override public final void onCreate() {
    super.onCreate();
    NotificationManager manager = getSystemService(NotificationManager.class);
    NotificationChannel channel = new NotificationChannel(
        "alvifen_updates", "बुकिंग अपडेट", NotificationManager.IMPORTANCE_DEFAULT);
    channel.setDescription("ClinicApp के सामान्य बुकिंग अपडेट");
    // Private visibility hides the notification text on a secure lock screen.
    channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
    manager.createNotificationChannel(channel);
    // Initialize Firebase manually only when an app id is configured and no app exists yet.
    String firebaseAppId = getString(R.string.firebase_app_id);
    // A blank id skips setup entirely. The empty-list check prevents a second default
    // initialization, which Firebase rejects with an exception.
    if (!firebaseAppId.isBlank() && FirebaseApp.getApps(this).isEmpty()) {
      FirebaseOptions.Builder options = new FirebaseOptions.Builder()
          .setApplicationId(firebaseAppId)
          .setApiKey(getString(R.string.firebase_api_key));
      options.setProjectId(getString(R.string.firebase_project_id));
      options.setGcmSenderId(getString(R.string.firebase_sender_id));
      FirebaseApp.initializeApp(this, options.build());
    }
  }
}
