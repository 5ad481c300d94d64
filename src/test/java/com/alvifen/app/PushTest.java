/*
 * Covers the push path. It checks the application's notification channel, that Firebase is set up
 * only when an app id exists, and how a device token reaches the page after the notification
 * permission is granted. It also checks the rules MediMessagingService applies before it posts an
 * update. Firebase keeps its apps for the whole process, so every test deletes them afterwards.
 */
package com.alvifen.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import app.export.DeviceRegistrationAction;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.*;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * A 48-character association id, shared by the device and by the matching messages.
     */
    static final String ASSOCIATION = "ab12".repeat(12);
    private final NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    private final SharedPreferences device = RuntimeEnvironment.getApplication().getSharedPreferences("alvifen_device", 0);

    @After
    public void forgetFirebase() {
        // Without this, an app initialized in one test would still be registered in the next.
        for (FirebaseApp app : FirebaseApp.getApps(RuntimeEnvironment.getApplication())) app.delete();
    }

    @Test
    public void applicationMakesTheChannelAndNoFirebaseWithoutAppId() {
        // The channel exists before any activity starts. With no application id, no Firebase app
        // is created.
        assertEquals("बुकिंग अपडेट", notifications.getNotificationChannel("alvifen_updates").getName());
        assertTrue(FirebaseApp.getApps(RuntimeEnvironment.getApplication()).isEmpty());
    }

    @Test
    public void registrationPassesTokenToThePage() throws Exception {
        // Minimal options so that FirebaseApp.initializeApp succeeds.
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication(), new FirebaseOptions.Builder()
                .setApplicationId("1:1:android:1").setApiKey("key").setProjectId("p").setGcmSenderId("1").build());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivityTest.finishPreloader(activity);
        BridgeTest.post(activity, "{\"type\":\"registerNotifications\"}");
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Granting the permission is what stores an installation_id. A second registerPushToken
        // call keeps the same id.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_GRANTED});
        String installation = device.getString("installation_id", null);
        assertNotNull(installation);
        activity.registerPushToken();
        assertEquals(installation, device.getString("installation_id", null));
        // What the token task delivers once Firebase's server answers.
        new DeviceRegistrationAction(activity, installation, true).onComplete(Tasks.forResult("tok"));
        // The token, installation id and permission state reach the page as a guarded call. It
        // does nothing if the page has not defined the function.
        assertEquals("window.AlviFenRegisterDevice && window.AlviFenRegisterDevice({\"token\":\"tok\",\"installation_id\":\""
                + installation + "\",\"permission\":\"enabled\"});", shadowOf(activity.web).getLastEvaluatedJavascript());
    }

    private void receive(String path, String association, String id) {
        Robolectric.setupService(MediMessagingService.class).onMessageReceived(new RemoteMessage.Builder("1@fcm.googleapis.com")
                .addData("path", path).addData("association", association).addData("notification_id", id).build());
    }

    @Test
    public void messagesPostOnlyKnownNewMatchingUpdates() {
        // A new token only marks a refresh as pending.
        Robolectric.setupService(MediMessagingService.class).onNewToken("t");
        assertTrue(device.getBoolean("refresh_pending", false));
        device.edit().putString("association", ASSOCIATION).putBoolean("associated", true).commit();
        // Of these five messages only the first posts. The repeat of id 7, the /admin path, the
        // other association and the non-numeric id are all dropped.
        receive("/bookings/42/payment", ASSOCIATION, "7");
        receive("/bookings/42/payment", ASSOCIATION, "7");
        receive("/admin/42", ASSOCIATION, "8");
        receive("/orders/42", "cd34".repeat(12), "9");
        receive("/orders/42", ASSOCIATION, "x9");
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("alvifen_updates", posted.getChannelId());
        // The activity turns the notification's link into the landing URL, with the path
        // URL-encoded in next.
        String link = shadowOf(posted.contentIntent).getSavedIntent().getDataString();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("https://health-portal.example/app/patient?next=%2Fbookings%2F42%2Fpayment", activity.buildLaunchUrl(link));

        // Ids 100 to 227 are 128 newer ids. After them, with the shade cleared, id 7 posts again,
        // so it is no longer remembered as already seen.
        for (int id = 100; id < 228; id++) receive("/notifications", ASSOCIATION, String.valueOf(id));
        notifications.cancelAll();
        receive("/notifications", ASSOCIATION, "7");
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
    }
}
