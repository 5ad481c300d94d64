/*
 * Turns incoming push messages into local notifications that open MainActivity at a portal URL. A
 * message is dropped unless it passes four checks in order: a route whitelist, a match with the
 * device's stored association, a numeric notification id, and a lookup in a persisted set of
 * already-shown keys. A token refresh only sets a flag in the same preferences file.
 */
package com.alvifen.app;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.alvifen.patient.R;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

public final class MediMessagingService extends FirebaseMessagingService {
  @Override public void onMessageReceived(RemoteMessage message) {
    String path = message.getData().get("path");
    String url = null;
    if (path != null) {
      if (path.equals("/notifications")) {
        url = "https://health-portal.example" + path;
      } else if (Pattern.compile("^/orders/[1-9][0-9]{0,12}$").matcher(path).matches() || Pattern.compile("^/bookings/[1-9][0-9]{0,12}(?:/(?:arrival|payment|pending))?$").matcher(path).matches()) {
        url = "https://health-portal.example" + path;
      }
    }
    // Accept only the narrow set of known deep-link routes.
    if (url == null) return;
    SharedPreferences preferences = getSharedPreferences("alvifen_device", MODE_PRIVATE);
    // The device must be flagged as associated, and the message's association value must equal the
    // stored one.
    if (!preferences.getBoolean("associated", false) || !Objects.equals(message.getData().get("association"), preferences.getString("association", null))) return;
    String notificationId = message.getData().get("notification_id");
    if (notificationId == null || !Pattern.compile("^[0-9]{1,19}$").matcher(notificationId).matches()) return;
    String notificationKey = message.getData().get("association") + ":" + notificationId;
    // The set returned by getStringSet must not be modified, so it is copied first. The copy also
    // keeps insertion order.
    Set<String> seen = new LinkedHashSet<>(preferences.getStringSet("seen_notifications", Collections.<String>emptySet()));
    if (!seen.contains(notificationKey)) {
      // At 128 keys the whole set is wiped rather than trimmed, so earlier ids could be shown
      // again after that.
      if (seen.size() >= 128) seen.clear();
      seen.add(notificationKey);
      preferences.edit().putStringSet("seen_notifications", seen).apply();
    } else return;
    Intent intent = new Intent(this, MainActivity.class).setData(Uri.parse(url));
    // The path hash is the request code, so different routes get separate PendingIntents.
    // Repeating a route updates the existing one.
    PendingIntent pendingIntent = PendingIntent.getActivity(this, path.hashCode(), intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    NotificationCompat.Builder notification = new NotificationCompat.Builder(this, "alvifen_updates")
        .setSmallIcon(R.drawable.ic_notification)
        .setContentTitle("ClinicApp अपडेट")
        .setContentText("नया अपडेट देखने के लिए अपना खाता खोलें।")
        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
        .setAutoCancel(true)
        .setContentIntent(pendingIntent);
    // A SecurityException, for example when notification permission is missing, is swallowed. The
    // key has already been stored as seen, so that message will not be shown later.
    try { NotificationManagerCompat.from(this).notify(notificationId.hashCode(), notification.build()); } catch (SecurityException ignored) { }
  }
  @Override public void onNewToken(String token) {
    // Mark that the new token still has to be sent.
    getSharedPreferences("alvifen_device", MODE_PRIVATE).edit().putBoolean("refresh_pending", true).apply();
  }
}
