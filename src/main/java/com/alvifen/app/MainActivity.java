/*
 * Hosts a locked-down WebView for the patient portal, with native overlays for startup, retry and
 * app lock, plus bridges for camera and gallery picks, city suggestion from location, checkout
 * results and push registration. onCreate stacks the views in one FrameLayout, configures the
 * WebView, derives launchUrl from the intent, then calls updateStartupFlow to pick the first
 * startup step. State is held in public fields such as filePathCallback, captureFile,
 * pendingPayment and startupFlow, and the activity is passed into each helper it constructs.
 * Results go back to the page only through evaluateJavascript, gated by urlValidator on the
 * current URL. onPause and onResume drive the lock controller, and onDestroy releases files, the
 * animation and the WebView.
 */
package com.alvifen.app;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.splashscreen.SplashScreen;
import androidx.core.view.ViewCompat;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;
import androidx.webkit.internal.WebViewGlueCommunicator;
import app.webbridge.WebViewBridge;
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;

import app.animation.PreloaderAnimationListener;
import app.insets.WindowInsetsListener;
import util.DocumentSniffer;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.alvifen.patient.R;
import com.razorpay.PaymentData;
import com.razorpay.PaymentResultWithDataListener;

import kotlin.Pair;
import kotlin.Triple;

import app.export.AppLockController;
import app.export.BackPressHandler;
import app.export.ClickHandler;
import app.export.CookieFlushCallback;
import app.export.DeviceRegistrationAction;
import app.export.DownloadStartListener;
import app.export.FileChooserCallback;
import app.export.LocaleSettings;
import app.export.DualFlag;
import app.export.MainChromeClient;
import app.export.MainWebViewClient;
import app.export.PositionHolder;
import app.export.ResultErrorHandler;
import app.export.StartupStep;
import app.export.TimestampedLabel;
import app.export.WebStateAction;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing PaymentResultWithDataListener routes checkout outcomes to onPaymentError and
 * onPaymentSuccess on this activity.
 */
public final class MainActivity extends AppCompatActivity implements PaymentResultWithDataListener {
    private static final String LANDING_URL = "https://health-portal.example/app/patient";
    public WebView web;
    public LinearLayout retry;
    public ProgressBar progress;
    /**
     * Pending WebView file-chooser callback; each path shown here that abandons a pick passes null
     * to it so the page's chooser is answered and can open again.
     */
    public ValueCallback<Uri[]> filePathCallback;
    /**
     * Booking awaiting checkout; cleared by both payment results and by clearUserData, so each
     * result is matched to at most one pending booking.
     */
    public TimestampedLabel pendingPayment;
    public LinearLayout startupLayout;
    public LocaleSettings startupFlow;
    public LottieAnimationView preloaderView;
    public AppLockController unlockController;
    public File captureFile;
    public Uri captureUri;
    public long chooserEpoch;
    public boolean destroyed;
    /**
     * isAllowed gates both the deep link accepted by buildLaunchUrl and every JavaScript call into
     * the page currently loaded.
     */
    public final DocumentSniffer urlValidator = new DocumentSniffer(14);
    public String launchUrl = LANDING_URL;
    /**
     * The launchers are registered as field initializers so registration happens during
     * construction, before the activity starts, as the Activity Result API requires; the index
     * given to each FileChooserCallback tells its result handler apart.
     */
    public final ActivityResultLauncher fileChooserLauncher = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), new FileChooserCallback(this, 0));
    public final ActivityResultLauncher galleryLauncher = registerForActivityResult(new ActivityResultContracts.OpenDocument(), new FileChooserCallback(this, 1));
    public final ActivityResultLauncher cameraLauncher = registerForActivityResult(new ActivityResultContracts.TakePicture(), new FileChooserCallback(this, 2));
    public final ActivityResultLauncher locationPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), new FileChooserCallback(this, 4));
    public final ActivityResultLauncher notificationPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), new FileChooserCallback(this, 3));

    /**
     * Static helper that prepares a fresh camera target. It prunes old captures, creates a
     * uniquely named JPEG under cache/captures, exposes it through the app's FileProvider
     * authority (package name plus ".files"), and records both the file and the URI on the
     * activity so the capture result handler and onDestroy can find them.
     */
    public static final void startCameraCapture(MainActivity activity) {
        File directory = new File(activity.getCacheDir(), "captures");
        directory.mkdirs();

        // Captures older than one hour are removed before a new one is taken.
        final long STALE_TIME = 3600000L;
        // listFiles returns null when the directory cannot be listed, in which case pruning is
        // skipped and the capture still proceeds.
        File[] files = directory.listFiles();
        if (files != null) {
            List<File> staleFiles = new ArrayList<>();
            for (File f : files) {
                // With now at 10:00, a file last modified at 8:55 falls before the 9:00 cutoff and
                // is deleted, while one modified at 9:30 is kept.
                if (f.isFile() && f.lastModified() < System.currentTimeMillis() - STALE_TIME) {
                    staleFiles.add(f);
                }
            }
            for (File old : staleFiles) {
                old.delete();
            }
        }

        // A random UUID name keeps the new capture from colliding with any file that survived
        // pruning.
        File output = new File(directory, UUID.randomUUID().toString() + ".jpg");
        activity.captureFile = output;
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".files", output);
        activity.captureUri = uri;
        try {
            activity.cameraLauncher.launch(uri);
        } catch (Exception exc) {
            output.delete();
            activity.captureFile = null;
            activity.captureUri = null;
            ValueCallback<Uri[]> cb = activity.filePathCallback;
            if (cb != null) {
                cb.onReceiveValue(null);
            }
            activity.filePathCallback = null;
            activity.showToast("Camera unavailable. Choose an image instead.");
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // The splash screen is installed before super.onCreate, as the SplashScreen API requires.
        SplashScreen.installSplashScreen(this);
        super.onCreate(savedInstanceState);
        // FLAG_SECURE blocks screenshots and shows a blank preview in the recent-apps list.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        // Children of the root are drawn in the order they are added: WebView, progress bar, retry
        // panel, startup panel, then lock panel, so the lock panel covers everything when visible.
        FrameLayout root = new FrameLayout(this);
        web = new WebView(this);
        root.addView(web, new FrameLayout.LayoutParams(-1, -1));
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // The progress bar height of 8 is in raw pixels, not dp.
        root.addView(progress, new FrameLayout.LayoutParams(-1, 8));
        retry = new LinearLayout(this);
        retry.setOrientation(LinearLayout.VERTICAL);
        retry.setGravity(Gravity.CENTER);
        retry.setPadding(30, 30, 30, 30);
        retry.setBackgroundColor(Color.rgb(250, 252, 248));
        // The retry panel starts hidden and is only revealed by code outside this method.
        retry.setVisibility(View.GONE);
        TextView message = new TextView(this);
        message.setText("\u0907\u0902\u091f\u0930\u0928\u0947\u091f \u0938\u0947 \u091c\u0941\u0921\u093c\u0947\u0902\n\u092c\u0941\u0915\u093f\u0902\u0917 \u0915\u0947 \u0932\u093f\u090f \u0907\u0902\u091f\u0930\u0928\u0947\u091f \u0906\u0935\u0936\u094d\u092f\u0915 \u0939\u0948\u0964");
        message.setTextSize(20f);
        message.setGravity(Gravity.CENTER);
        retry.addView(message);
        Button retryButton = new Button(this);
        retryButton.setText("फिर कोशिश करें");
        // ClickHandler index 1 drives the retry button; index 2 is used for the unlock button
        // below.
        retryButton.setOnClickListener(new ClickHandler(this, 1));
        retry.addView(retryButton);
        root.addView(retry, new FrameLayout.LayoutParams(-1, -1));
        setContentView(root);

        ViewCompat.setOnApplyWindowInsetsListener(root, new WindowInsetsListener(9));
        WebSettings settings = web.getSettings();
        // JavaScript and DOM storage are on for the portal, while file and content URL access,
        // mixed content, extra windows and script-opened windows are all refused.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSafeBrowsingEnabled(true);
        // LOAD_NO_CACHE makes each load go to the network instead of the HTTP cache.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setSupportMultipleWindows(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setMediaPlaybackRequiresUserGesture(true);
        // This static switch applies to every WebView in the process, not only this one.
        WebView.setWebContentsDebuggingEnabled(false);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptThirdPartyCookies(web, false);
        // The existing user agent is kept and a token is appended that the server can match.
        settings.setUserAgentString(settings.getUserAgentString() + " AlviFenAndroid/2.0");
        web.setWebViewClient(new MainWebViewClient(this));
        web.setWebChromeClient(new MainChromeClient(this));
        // addWebMessageListener needs WebView support for WEB_MESSAGE_LISTENER; without it no
        // AlviFenNative object is injected and the page gets no native bridge.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            // The native bridge is only exposed to the app's own origin.
            WebViewGlueCommunicator.getFactory().createWebView(web).addWebMessageListener("AlviFenNative", new String[]{"https://health-portal.example"}, BoundaryInterfaceReflectionUtil.createInvocationHandlerFor(new WebViewBridge(new FileChooserCallback(this, 5))));
        }
        web.setDownloadListener(new DownloadStartListener(this));
        getOnBackPressedDispatcher().addCallback(this, new BackPressHandler(this));
        // A launcher start carries no data, so buildLaunchUrl receives null and returns the bare
        // landing URL.
        Uri launchUri = getIntent().getData();
        launchUrl = buildLaunchUrl(launchUri != null ? launchUri.toString() : null);
        // Mode 0 is MODE_PRIVATE.
        SharedPreferences prefs = getSharedPreferences("alvifen_preferences", 0);
        String sharedPrefsName = prefs.getString("language", null);
        // logo_completed is read only from saved instance state, so a cold start always begins at
        // the preloader, while a recreated activity does not replay a finished one.
        boolean logoCompleted = savedInstanceState != null && savedInstanceState.getBoolean("logo_completed", false);
        String language = sharedPrefsName;
        LocaleSettings localeSettings = new LocaleSettings();
        // A stored language outside SUPPORTED_LOCALES is treated as unset.
        localeSettings.language = language != null && LocaleSettings.SUPPORTED_LOCALES.contains(language) ? language : null;
        localeSettings.enabled = logoCompleted;
        startupFlow = localeSettings;
        startupLayout = new LinearLayout(this);
        startupLayout.setOrientation(LinearLayout.VERTICAL);
        startupLayout.setGravity(Gravity.CENTER);
        startupLayout.setPadding(dpToPx(28), dpToPx(28), dpToPx(28), dpToPx(28));
        startupLayout.setBackgroundColor(Color.rgb(246, 248, 251));
        // Added after the retry panel, the startup panel covers it and the WebView until it is
        // hidden.
        root.addView(startupLayout, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout lockLayout = new LinearLayout(this);
        lockLayout.setOrientation(LinearLayout.VERTICAL);
        lockLayout.setGravity(Gravity.CENTER);
        lockLayout.setBackgroundColor(Color.rgb(246, 248, 255));
        // The lock panel starts hidden; its visibility is passed to the lock controller through
        // WebStateAction.
        lockLayout.setVisibility(View.GONE);
        lockLayout.setPadding(dpToPx(28), dpToPx(28), dpToPx(28), dpToPx(28));
        TextView lockMessage = new TextView(this);
        lockMessage.setText("CareDesk is locked");
        lockMessage.setTextSize(24f);
        lockMessage.setGravity(Gravity.CENTER);
        lockLayout.addView(lockMessage);
        Button unlockButton = new Button(this);
        unlockButton.setText("Unlock");
        unlockButton.setOnClickListener(new ClickHandler(this, 2));
        lockLayout.addView(unlockButton);
        root.addView(lockLayout, new FrameLayout.LayoutParams(-1, -1));
        unlockController = new AppLockController(this, new WebStateAction(0, lockLayout, this));
        // Progress defaults to 0 on a cold start, so the preloader plays from the beginning.
        float savedProgress = savedInstanceState != null ? savedInstanceState.getFloat("logo_progress", 0.0f) : 0.0f;
        updateStartupFlow(savedProgress);
    }

    /**
     * Picks a step from startupFlow: with enabled false it builds the preloader; with enabled true
     * and no language it hides the startup panel and loads launchUrl; with enabled true and a
     * language it writes the language cookie and lets CookieFlushCallback continue. The step is
     * recomputed from the fields on every call.
     */
    public final void updateStartupFlow(float preloaderProgress) {
        StartupStep selectedStep = !startupFlow.enabled
                ? StartupStep.PRELOADER
                : startupFlow.language == null ? StartupStep.LANGUAGE : StartupStep.READY;
        if (selectedStep == StartupStep.PRELOADER) {
            ViewGroup container = startupLayout;
            // Clearing the container first keeps repeated calls from stacking animation views.
            container.removeAllViews();
            LottieAnimationView animationView = new LottieAnimationView(this);
            preloaderView = animationView;
            // Full width and 210dp high, converted with dpToPx.
            startupLayout.addView(animationView, new LinearLayout.LayoutParams(-1, dpToPx(210)));
            // A repeat count of 0 plays the animation exactly once.
            animationView.setRepeatCount(0);
            // The preloader plays even when the system has animations turned off.
            animationView.setIgnoreDisabledSystemAnimations(true);
            animationView.addAnimatorListener(new PreloaderAnimationListener(this, 1));
            animationView.setFailureListener(new ResultErrorHandler(this));
            animationView.setAnimation(R.raw.alvifen_preloader);
            // Resumes the preloader from the saved progress once the composition is available.
            animationView.addLottieOnCompositionLoadedListener(new PositionHolder(animationView, preloaderProgress));
        } else if (selectedStep == StartupStep.LANGUAGE) {
            startupLayout.setVisibility(View.GONE);
            web.loadUrl(launchUrl);
        } else if (selectedStep == StartupStep.READY) {
            String language = startupFlow.language;
            if (language == null) {
                return;
            }
            // Max-Age 31536000 seconds is 365 days; Secure limits the cookie to HTTPS and
            // SameSite=Lax keeps it off most cross-site subrequests.
            CookieManager.getInstance().setCookie("https://health-portal.example", "alvifen_language=" + language + "; Path=/; Max-Age=31536000; Secure; SameSite=Lax", new CookieFlushCallback(this));
        }
    }

    /**
     * Delivered when the running activity is relaunched with a new intent. launchUrl is always
     * updated, but a load happens only once startup has finished; before that, the stored URL is
     * picked up when updateStartupFlow reaches its loading branch.
     */
    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Uri intentUri = intent.getData();
        launchUrl = buildLaunchUrl(intentUri != null ? intentUri.toString() : null);
        if (startupFlow.enabled) {
            web.loadUrl(launchUrl);
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // enabled is saved as logo_completed, and the preloader's progress is saved too, so a
        // rotation at 0.4 progress resumes the animation from 0.4.
        boolean logoCompleted = startupFlow.enabled;
        outState.putBoolean("logo_completed", logoCompleted);

        LottieAnimationView preloader = preloaderView;
        outState.putFloat("logo_progress", preloader != null ? preloader.getProgress() : 0.0f);
        super.onSaveInstanceState(outState);
    }

    // Only the path of a trusted deep link is forwarded to the landing page.
    public final String buildLaunchUrl(String deepLink) {
        // With an accepted deep link whose path is /bookings/12, the result is the landing URL
        // plus ?next=%2Fbookings%2F12, since appendQueryParameter encodes the slashes. The host,
        // query and fragment of the link are dropped. A null or rejected link yields the landing
        // URL unchanged.
        Uri.Builder uri = Uri.parse(LANDING_URL).buildUpon();
        if (deepLink != null && urlValidator.isAllowed(deepLink)) {
            String path = Uri.parse(deepLink).getPath();
            if (path != null) {
                uri.appendQueryParameter("next", path);
            }
        }
        return uri.build().toString();
    }

    /**
     * Without coarse location permission it returns silently. It uses only the network provider's
     * last known fix and never requests a new one.
     */
    public final void suggestNearestCity() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        LocationManager manager = getSystemService(LocationManager.class);

        // 900000 ms is 15 minutes; an older fix is reported as stale and not used.
        final long STALE_TIME_MS = 900000L;
        Location recent = null;
        try {
            // A SecurityException leaves recent null, so the user is asked to choose a city by
            // hand.
            recent = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException exc) {
        }

        if (recent == null) {
            showToast("जगह उपलब्ध नहीं है। शहर खुद चुनें।");
        } else if (System.currentTimeMillis() - recent.getTime() > STALE_TIME_MS) {
            showToast("पुरानी जगह उपलब्ध है। शहर खुद चुनें।");
        } else {
            Location currentLocation = recent;
            List<Triple<String, Double, Double>> cities = Arrays.asList(
                    new Triple<>("लखनऊ", 26.8467, 80.9462),
                    new Triple<>("कानपुर", 26.4499, 80.3319),
                    new Triple<>("प्रयागराज", 25.4358, 81.8463),
                    new Triple<>("वाराणसी", 25.3176, 82.9739),
                    new Triple<>("गोरखपुर", 26.7606, 83.3732));
            ArrayList<Pair<String, Float>> cityDistances = new ArrayList<>(cities.size());
            for (Triple<String, Double, Double> city : cities) {
                float[] distanceResult = new float[1];
                // distanceBetween writes the distance in meters into distanceResult[0].
                Location.distanceBetween(currentLocation.getLatitude(), currentLocation.getLongitude(), city.getSecond().doubleValue(), city.getThird().doubleValue(), distanceResult);
                cityDistances.add(new Pair<>(city.getFirst(), Float.valueOf(distanceResult[0])));
            }
            // Linear minimum search. Float.compare replaces the current best only when the new
            // distance is strictly smaller, so ties keep the earlier city; for distances of 12 km,
            // 8 km and 8 km the second city wins.
            Iterator<Pair<String, Float>> iterator = cityDistances.iterator();
            Pair<String, Float> nearest;
            if (!iterator.hasNext()) {
                nearest = null;
            } else {
                nearest = iterator.next();
                if (iterator.hasNext()) {
                    float minDistance = nearest.getSecond().floatValue();
                    do {
                        Pair<String, Float> next = iterator.next();
                        float dist = next.getSecond().floatValue();
                        if (Float.compare(minDistance, dist) > 0) {
                            nearest = next;
                            minDistance = dist;
                        }
                    } while (iterator.hasNext());
                }
            }

            // A nearest city more than 50 km away, say 60 km, is not suggested and the user picks
            // manually.
            final float MAX_DISTANCE_METERS = 50000.0f;
            if (nearest == null || nearest.getSecond().floatValue() > MAX_DISTANCE_METERS) {
                showToast("शहर खुद चुनें।");
            } else {
                // JSONObject.quote yields a quoted, escaped string literal that can be embedded
                // directly in the script.
                String jsName = JSONObject.quote(nearest.getFirst());
                // The script runs only for pages urlValidator accepts. The toast is shown
                // either way.
                if (urlValidator.isAllowed(web.getUrl())) {
                    // The existence check keeps the script from throwing when the page does not
                    // define the suggestion function.
                    web.evaluateJavascript("window.AlviFenLocationSuggestion && window.AlviFenLocationSuggestion(" + jsName + ");", null);
                }
                showToast("\u0928\u091c\u093c\u0926\u0940\u0915\u0940 \u0936\u0939\u0930 \u0938\u0941\u091d\u093e\u092f\u093e \u0917\u092f\u093e \u0939\u0948\u0964 \u0916\u0941\u0926 \u092a\u0941\u0937\u094d\u091f\u093f \u0915\u0930\u0947\u0902\u0964");
            }
        }
    }

    /**
     * Wipes per-user state. It bumps privacy_epoch (a missing value counts as 0, so the first wipe
     * stores 1), deletes exported files, clears association keys, cancels notifications, and
     * clears WebView history, cache, form data, web storage and cookies.
     */
    public final void clearUserData() {
        pendingPayment = null;
        SharedPreferences devicePrefs = getSharedPreferences("alvifen_device", 0);
        long currentEpoch = devicePrefs.getLong("privacy_epoch", 0L);
        devicePrefs.edit().putLong("privacy_epoch", currentEpoch + 1L).apply();
        File[] files = new File(getCacheDir(), "exports").listFiles();
        if (files != null) {
            List<File> fileList = new ArrayList<>();
            for (File f : files) {
                if (f.isFile()) {
                    fileList.add(f);
                }
            }
            for (File file : fileList) {
                try {
                    // Read grants on each exported file's URI are revoked before the file is
                    // deleted; a failure to build or revoke the URI is ignored so deletion still
                    // happens.
                    revokeUriPermission(FileProvider.getUriForFile(this, getPackageName() + ".files", file), Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } catch (Exception ignored) {}
                file.delete();
            }
        }
        // This second edit of the same preferences file is separate from the epoch edit; both are
        // applied asynchronously.
        getSharedPreferences("alvifen_device", 0).edit().remove("association").remove("seen_notifications").putBoolean("associated", false).apply();
        NotificationManagerCompat.from(this).cancelAll();
        web.clearHistory();
        web.clearCache(true);
        web.clearFormData();
        WebStorage.getInstance().deleteAllData();
        // removeAllCookies runs asynchronously, and passing null means no completion callback.
        CookieManager.getInstance().removeAllCookies(null);
    }

    /**
     * The result is truncated, not rounded: at density 2.75, 28dp gives 77px and 210dp gives
     * 577px.
     */
    public final int dpToPx(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density);
    }

    @Override
    public final void onResume() {
        super.onResume();
        AppLockController appLockController = unlockController;
        // When the lock state reports complete, the callback receives TRUE before authenticate is
        // started.
        if (appLockController != null && appLockController.state.isComplete()) {
            appLockController.callback.invoke(Boolean.TRUE);
            appLockController.authenticate();
        }
    }

    @Override
    public final void onPause() {
        AppLockController appLockController = unlockController;
        if (appLockController != null) {
            DualFlag lockState = appLockController.state;
            // locked is set only when the lock is enabled, and it is set before
            // super.onPause.
            if (lockState.enabled) {
                lockState.locked = true;
            }
            // Checked after locked may have just been set, so a lock engaged by this pause can
            // already report complete.
            if (lockState.isComplete()) {
                appLockController.callback.invoke(Boolean.TRUE);
            }
        }
        super.onPause();
    }

    @Override
    public void onPaymentError(int code, String description, PaymentData paymentData) {
        pendingPayment = null;
        showToast("Checkout \u092a\u0942\u0930\u093e \u0928\u0939\u0940\u0902 \u0939\u0941\u0906\u0964 \u0930\u093e\u0936\u093f \u0915\u091f\u0940 \u0939\u094b \u0924\u094b server reconciliation \u0915\u093e \u0907\u0902\u0924\u091c\u093c\u093e\u0930 \u0915\u0930\u0947\u0902\u0964");
    }

    @Override
    public void onPaymentSuccess(String paymentId, PaymentData paymentData) {
        // The pending booking is taken and cleared first, so a repeated success callback finds
        // null and does nothing.
        TimestampedLabel payment = pendingPayment;
        pendingPayment = null;
        if (payment != null) {
            String kind = payment.label;
            // The page is called only when its URL is accepted and both a payment id and a
            // signature are present; otherwise the result is dropped without a toast. A label of
            // "service" selects the service confirmation function.
            if (urlValidator.isAllowed(web.getUrl()) && paymentId != null && (paymentData != null ? paymentData.getSignature() : null) != null) {
                JSONObject result;
                try {
                    result = new JSONObject().put("booking_id", payment.bookingId).put("payment_id", paymentId)
                            .put("signature", paymentData.getSignature());
                } catch (JSONException exc) {
                    // put throws JSONException only for invalid values such as NaN, so the checked
                    // exception is rethrown unchecked.
                    throw new RuntimeException(exc);
                }
                // The server verifies the signature; the page only receives the result to confirm.
                web.evaluateJavascript("window."
                        + ("service".equals(kind) ? "AlviFenConfirmServicePayment" : "AlviFenConfirmPayment")
                        + " && window."
                        + ("service".equals(kind) ? "AlviFenConfirmServicePayment" : "AlviFenConfirmPayment") + "("
                        + result + ");", null);
                showToast("Server भुगतान की स्थिति जाँच रहा है।");
            }
        }
    }

    public final void showToast(String message) {
        Context context = this;
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Runs only when the current page is accepted and at least one FirebaseApp is initialized;
     * otherwise it shows a configuration toast. The installation id is generated once and
     * persisted, so later calls reuse it. Notification permission is sampled now and passed with
     * the id to DeviceRegistrationAction, which runs on the main thread when getToken completes.
     */
    public final void registerPushToken() {
        if (urlValidator.isAllowed(web.getUrl()) && !FirebaseApp.getApps(this).isEmpty()) {
            SharedPreferences devicePrefs = getSharedPreferences("alvifen_device", Context.MODE_PRIVATE);
            String installationId = devicePrefs.getString("installation_id", null);
            if (installationId == null) {
                installationId = UUID.randomUUID().toString();
                devicePrefs.edit().putString("installation_id", installationId).apply();
            }
            boolean notificationsEnabled = NotificationManagerCompat.from(this).areNotificationsEnabled();
            FirebaseMessaging messaging;
            // getInstance is called while holding the FirebaseMessaging class lock.
            synchronized (FirebaseMessaging.class) {
                messaging = FirebaseMessaging.getInstance();
            }
            Task<String> fetchTokenTask = messaging.getToken();
            fetchTokenTask.addOnCompleteListener(TaskExecutors.MAIN_THREAD, new DeviceRegistrationAction(this, installationId, notificationsEnabled));
        } else {
            showToast("Notifications के लिए Firebase configuration आवश्यक है।");
        }
    }

    @Override
    public final void onDestroy() {
        destroyed = true;
        AppLockController lockC = unlockController;
        if (lockC != null) {
            // The lock controller is marked disposed and any running authentication is cancelled
            // through its CancellationSignal.
            lockC.disposed = true;
            CancellationSignal cSig = lockC.cancellationSignal;
            if (cSig != null) {
                cSig.cancel();
            }
        }
        File cap = captureFile;
        if (cap != null) {
            cap.delete();
        }
        // Every file in cache/captures is deleted here, not just stale ones, including the capture
        // tracked in captureFile.
        File captDir = new File(getCacheDir(), "captures");
        File[] fileList = captDir.listFiles();
        if (fileList != null) {
            List<File> realFiles = new ArrayList<>();
            for (File f : fileList) {
                if (f.isFile()) {
                    realFiles.add(f);
                }
            }
            for (File file : realFiles) {
                file.delete();
            }
        }

        LottieAnimationView pos = preloaderView;
        if (pos != null) {
            // Listeners are removed before cancelAnimation, because cancelling an animator
            // notifies its listeners of cancel and end.
            pos.removeAllAnimatorListeners();
        }
        LottieAnimationView pos2 = preloaderView;
        if (pos2 != null) {
            pos2.cancelAnimation();
        }
        // A pick still open when the activity dies is answered with null.
        ValueCallback<Uri[]> cb = filePathCallback;
        if (cb != null) {
            cb.onReceiveValue(null);
        }

        // Loading is stopped and the WebView destroyed before super.onDestroy.
        web.stopLoading();
        web.destroy();
        super.onDestroy();
    }
}
