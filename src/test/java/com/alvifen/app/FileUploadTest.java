/*
 * Drives the WebView file chooser through MainActivity. params() builds a chooser request,
 * choose() finishes the preloader and calls onShowFileChooser with answers::add as the callback,
 * and pick() clicks an entry in the source dialog. Picker, document and camera intents are
 * answered with ShadowActivity.receiveResult. Each case checks what reached answers, that
 * filePathCallback is cleared, and which files remain in the cache folders.
 */
package com.alvifen.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.WebChromeClient;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import java.io.*;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class FileUploadTest {
    /** What the page's file input asks for, as the WebView hands it over. */
    static WebChromeClient.FileChooserParams params(boolean capture, String... accept) {
        // MODE_OPEN asks for a single file. Accept types come straight from the varargs, and the
        // remaining getters return null.
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return accept; }
            public boolean isCaptureEnabled() { return capture; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
    }

    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = controller.get();
    private final ShadowActivity shadow = shadowOf(activity);
    /**
     * Each value the app passed to the chooser callback, in order; a null entry is a refused or
     * cancelled request.
     */
    private final List<Uri[]> answers = new ArrayList<>();

    @Before
    public void setUp() {
        // Resets FileProvider's remembered roots, so providerUri resolves inside this activity's
        // cache directory.
        MainActivityTest.forgetFileProviderRoots();
    }

    /**
     * Returns onShowFileChooser's result, where true means the app took the callback and will
     * answer it, if only with null.
     */
    private boolean choose(WebChromeClient.FileChooserParams params) throws Exception {
        MainActivityTest.finishPreloader(activity);
        return shadowOf(activity.web).getWebChromeClient().onShowFileChooser(activity.web, answers::add, params);
    }

    /**
     * Clicks every list item whose text equals label, then idles the main looper so the launched
     * picker intent is recorded.
     */
    private void pick(String label) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (label.equals(list.getItemAtPosition(i))) list.performItemClick(list.getChildAt(i), i, i);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Creates an empty file under cache/exports and returns its uri from the app's FileProvider,
     * whose type follows the file's extension.
     */
    private Uri providerUri(String name) throws Exception {
        File file = new File(activity.getCacheDir(), "exports/" + name);
        file.getParentFile().mkdirs();
        file.createNewFile();
        return FileProvider.getUriForFile(activity, activity.getPackageName() + ".files", file);
    }

    @Test
    public void rejectedRequestsAreAnsweredAtOnce() throws Exception {
        // The first request arrives before the preloader finishes and is answered null. text/plain
        // and IMAGE/PNG are then refused after it.
        assertTrue(shadowOf(activity.web).getWebChromeClient().onShowFileChooser(activity.web, answers::add, params(false, "image/*")));
        assertTrue(choose(params(false, "text/plain")));
        assertTrue(choose(params(false, "IMAGE/PNG")));
        // All three calls returned true, and each request was answered once with null, leaving no
        // callback pending.
        assertEquals(3, answers.size());
        for (Uri[] value : answers) assertNull(value);
        assertNull(activity.filePathCallback);
    }

    @Test
    public void pickedImageReachesThePage() throws Exception {
        List<Uri[]> earlier = new ArrayList<>();
        // A callback from an earlier request is left in place, and the new request answers it with
        // null before taking over.
        activity.filePathCallback = earlier::add;
        // The epoch is set to 3, so chooserEpoch can be seen copying the privacy epoch when the
        // chooser opens.
        activity.getSharedPreferences("alvifen_device", 0).edit().putLong("privacy_epoch", 3).commit();
        choose(params(false, "image/*", ".pdf"));
        assertEquals(1, earlier.size());
        assertNull(earlier.get(0));
        assertEquals(3, activity.chooserEpoch);
        // Image and PDF accept types together still offer an image entry, which opens the system
        // photo picker limited to images.
        pick("Choose image");
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_PICK_IMAGES, picker.getAction());
        assertEquals("image/*", picker.getType());
        Uri image = Uri.parse("content://media/picker/0/1");
        // The picked uri reaches the page unchanged.
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(image));
        assertArrayEquals(new Uri[]{image}, answers.get(0));
        assertNull(activity.filePathCallback);
    }

    @Test
    public void pickedDocumentsPassOnlyByContentType() throws Exception {
        choose(params(false, "application/pdf"));
        pick("Choose document");
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // The document picker offers PDF, PNG and JPEG even when only application/pdf was
        // requested.
        assertArrayEquals(new String[]{"application/pdf", "image/png", "image/jpeg"}, picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        Uri pdf = providerUri("report.pdf");
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(pdf));
        assertArrayEquals(new Uri[]{pdf}, answers.get(0));

        // A request for ".pdf" still opens the document picker. A returned notes.txt is answered
        // null because the check uses the content type, not the requested extension.
        choose(params(false, ".pdf"));
        pick("Choose document");
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(providerUri("notes.txt")));
        assertNull(answers.get(1));
    }

    @Test
    public void cancelledDialogAnswersNull() throws Exception {
        // An empty accept type still shows the dialog, and cancelling the dialog answers null
        // exactly once.
        choose(params(false, ""));
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, answers.size());
        assertNull(answers.get(0));
    }

    /**
     * Plants a capture backdated two hours, then opens the camera, which removes the old file and
     * passes captureUri as EXTRA_OUTPUT. It finally writes a 4×4 JPEG into captureFile in the
     * camera's place.
     */
    private Intent capture() throws Exception {
        File stale = new File(activity.getCacheDir(), "captures/old.jpg");
        stale.getParentFile().mkdirs();
        stale.createNewFile();
        stale.setLastModified(System.currentTimeMillis() - 2 * 3600000L);
        choose(params(true, "image/*"));
        assertFalse(stale.exists());
        Intent camera = shadow.getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        assertEquals(activity.captureUri, camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        try (FileOutputStream out = new FileOutputStream(activity.captureFile)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return camera;
    }

    @Test
    public void cameraCaptureBecomesANewJpeg() throws Exception {
        Intent camera = capture();
        File captured = activity.captureFile;
        // The camera result carries no data intent; the app works from captureFile.
        shadow.receiveResult(camera, Activity.RESULT_OK, null);
        // The conversion runs off the main thread, so the looper is idled until the answer
        // arrives.
        MainActivityTest.idleUntil(() -> !answers.isEmpty());
        Uri result = answers.get(0)[0];
        // The answer names a new non-empty file in captures, and the camera's own file is gone.
        assertFalse(captured.exists());
        assertTrue(new File(activity.getCacheDir(), "captures/" + result.getLastPathSegment()).length() > 0);
        assertNull(activity.filePathCallback);
    }

    @Test
    public void cancelledOrOutdatedCapturesAreDeleted() throws Exception {
        Intent camera = capture();
        File captured = activity.captureFile;
        // Three endings without an image: a cancelled capture, a capture from before
        // clearUserData, and the activity destroyed while the camera is open. Each deletes the
        // capture and answers null.
        shadow.receiveResult(camera, Activity.RESULT_CANCELED, null);
        assertFalse(captured.exists());
        assertNull(answers.get(0));

        camera = capture();
        captured = activity.captureFile;
        activity.clearUserData();
        shadow.receiveResult(camera, Activity.RESULT_OK, null);
        assertFalse(captured.exists());
        assertNull(answers.get(1));

        capture();
        captured = activity.captureFile;
        controller.pause().stop().destroy();
        assertFalse(captured.exists());
        assertNull(answers.get(2));
    }

    @Test
    public void failedCameraLaunchCleansUp() throws Exception {
        // With checkActivities(true), startActivity throws when no activity resolves the intent,
        // so the camera launch fails.
        shadowOf(activity.getApplication()).checkActivities(true);
        choose(params(true, "image/*"));
        // After the failed launch no capture file is kept, the request is answered null, a toast
        // is shown and the captures folder is empty.
        assertNull(activity.captureFile);
        assertNull(answers.get(0));
        assertNotNull(ShadowToast.getTextOfLatestToast());
        assertEquals(0, new File(activity.getCacheDir(), "captures").list().length);
    }
}
