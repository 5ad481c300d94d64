/*
 * Wraps one delegate object and exposes it through several unrelated interfaces, with each method
 * casting the delegate to the single type it needs, so a method only works on an instance built
 * around that type and throws ClassCastException otherwise. The central path is onPostMessage: it
 * turns a raw WebView boundary message into a WebMessageCompat, accepts it only from the main
 * frame with both origins passing the activity's URL validator, parses a string body of at most
 * 512 characters as JSON, and dispatches on its "type" field to activity actions such as language,
 * app lock, logout, notifications, device association, payment checkout and location. The
 * constructors choose the delegate: an access-ordered map, an atomic flag, or a shared-preferences
 * file that is cleared after a detected restore. The remaining methods cover splash theming,
 * flushing fragment transactions, counting down a latch when a task completes, and building point
 * or path animations from a keyframe list.
 */
package app.webbridge

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.PointF
import android.net.Uri
import android.os.Build
import android.util.Log
import android.util.TypedValue
import android.webkit.WebView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.webkit.WebMessageCompat
import androidx.webkit.internal.JavaScriptReplyProxyImpl
import androidx.webkit.internal.WebMessagePortImpl
import androidx.webkit.internal.WebViewFeatureInternal
import com.alvifen.app.MainActivity
import com.alvifen.patient.R
import com.airbnb.lottie.animation.keyframe.BaseKeyframeAnimation
import com.airbnb.lottie.animation.keyframe.PathKeyframeAnimation
import com.airbnb.lottie.animation.keyframe.PointKeyframeAnimation
import com.airbnb.lottie.model.animatable.AnimatableValue
import com.airbnb.lottie.value.Keyframe
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.razorpay.Checkout
import app.export.LocaleSettings
import app.export.FileChooserCallback as MainMessageListener
import app.export.StartupStep
import app.export.TimestampedLabel
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil.castToSuppLibClass
import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface
import org.chromium.support_lib_boundary.StaticsBoundaryInterface
import org.chromium.support_lib_boundary.WebMessageBoundaryInterface
import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface
import org.chromium.support_lib_boundary.WebMessagePayloadBoundaryInterface
import org.chromium.support_lib_boundary.WebMessagePortBoundaryInterface
import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface
import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.lang.reflect.InvocationHandler
import java.util.LinkedHashMap
import java.util.Objects
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import java.util.regex.Pattern

// Adapter whose behaviour depends on the type of [delegate].
open class WebViewBridge(val delegate: Any) :
    WebMessageListenerBoundaryInterface, OnCompleteListener<Any?>, AnimatableValue<PointF, PointF> {

    /**
     * Passing true as the third argument makes the map access-ordered, so each get or put moves
     * that entry to the end of iteration order; an initial capacity of 0 defers allocation until
     * the first insert.
     */
    constructor() : this(LinkedHashMap<Any?, Any?>(0, 0.75f, true))

    /**
     * The flag is held in an AtomicBoolean, so reads and writes through the delegate are atomic.
     */
    constructor(value: Boolean) : this(AtomicBoolean(value))

    /**
     * Mode 0 is private mode. The marker file lives in noBackupFilesDir, which backups skip. On a
     * fresh install both the marker and the preferences are absent, so a missing marker alongside
     * non-empty preferences means the preferences came back without it, which the body treats as a
     * restore and clears.
     */
    constructor(context: Context) : this(context.getSharedPreferences("com.google.android.gms.appid", 0)) {
        val sharedPreferences = delegate as SharedPreferences
        val noBackupFilesDir = context.noBackupFilesDir
        val file = File(noBackupFilesDir, "com.google.android.gms.appid-no-backup")
        if (!file.exists()) {
            try {
                // createNewFile returns false if the file appeared in the meantime; in that case
                // nothing is checked or cleared.
                if (file.createNewFile()) {
                    // Reads and writes of the preferences are synchronized on this instance, and
                    // commit writes synchronously, so the clear has finished before the
                    // constructor returns.
                    val empty = synchronized(this) {
                        sharedPreferences.all.isEmpty()
                    }
                    if (!empty) {
                        Log.i("FirebaseMessaging", "App restored, clearing state")
                        synchronized(this) {
                            sharedPreferences.edit().clear().commit()
                        }
                    }
                }
            } catch (e: IOException) {
                // Level 3 is Log.DEBUG, so the failure is only logged when debug logging is
                // enabled for this tag; otherwise the IOException is swallowed.
                if (Log.isLoggable("FirebaseMessaging", 3)) {
                    Log.d("FirebaseMessaging", "Error creating file in no backup dir: " + e.message)
                }
            }
        }
    }

    /**
     * The delegate must be a WebViewProviderFactoryBoundaryInterface. Any other delegate type
     * throws ClassCastException here and in createWebView and getWebViewFeatures().
     */
    fun getStatics(): StaticsBoundaryInterface =
        castToSuppLibClass(
            StaticsBoundaryInterface::class.java,
            (delegate as WebViewProviderFactoryBoundaryInterface).statics
        ) as StaticsBoundaryInterface

    /**
     * Needs the same factory delegate as getStatics; the provider's returned handler is wrapped as
     * a WebViewProviderBoundaryInterface.
     */
    fun createWebView(webView: WebView): WebViewProviderBoundaryInterface =
        castToSuppLibClass(
            WebViewProviderBoundaryInterface::class.java,
            (delegate as WebViewProviderFactoryBoundaryInterface).createWebView(webView)
        ) as WebViewProviderBoundaryInterface

    /**
     * These are the features this listener declares to WebView; listing the array-buffer feature
     * is what allows a payload of type 1 to reach it.
     */
    override fun getSupportedFeatures(): Array<String> =
        arrayOf(
            "WEB_MESSAGE_LISTENER",
            "WEB_MESSAGE_ARRAY_BUFFER"
        )

    /**
     * WebView calls this once for each message posted to the listener. Every rejection path
     * returns silently, without replying to the page.
     */
    override fun onPostMessage(
        view: WebView,
        webMessage: InvocationHandler,
        sourceOrigin: Uri,
        isMainFrame: Boolean,
        replyProxy: InvocationHandler
    ) {
        val webMessageCompat = run {
            val boundaryInterface =
                castToSuppLibClass(WebMessageBoundaryInterface::class.java, webMessage) as WebMessageBoundaryInterface
            // Each boundary port is wrapped in a WebMessagePortImpl, and the ports are carried
            // into the WebMessageCompat.
            val ports = boundaryInterface.ports!!.map {
                WebMessagePortImpl(it)
            }.toTypedArray()

            // When the WebView supports array buffers, the content comes from the typed payload;
            // otherwise only the string data field exists.
            if (WebViewFeatureInternal.WEB_MESSAGE_ARRAY_BUFFER.isSupportedByWebView()) {
                val messagePayload = boundaryInterface.messagePayload
                val webMessagePayloadBoundaryInterface =
                    castToSuppLibClass(
                        WebMessagePayloadBoundaryInterface::class.java,
                        messagePayload
                    ) as WebMessagePayloadBoundaryInterface
                // Type 0 is a string and type 1 is an array buffer; any other type yields null and
                // the message is dropped.
                when (webMessagePayloadBoundaryInterface.type) {
                    0 -> WebMessageCompat(webMessagePayloadBoundaryInterface.asString, ports)
                    1 -> {
                        val dataArray = webMessagePayloadBoundaryInterface.asArrayBuffer
                        WebMessageCompat(Objects.requireNonNull(dataArray), ports)
                    }
                    else -> null
                }
            } else {
                WebMessageCompat(boundaryInterface.data, ports)
            }
        }

        if (webMessageCompat != null) {
            val replyProxyHandler = castToSuppLibClass(
                JsReplyProxyBoundaryInterface::class.java, replyProxy
            ) as JsReplyProxyBoundaryInterface

            // Returns the peer already attached to this reply handler, or creates one with the
            // callable the first time.
            val peer = replyProxyHandler.getOrCreatePeer(Callable { JavaScriptReplyProxyImpl(replyProxyHandler) }) as JavaScriptReplyProxyImpl

            // Requires the delegate to be the listener type; its activity supplies the validator,
            // the startup flow and every action dispatched below.
            val activity = (delegate as MainMessageListener).activity

            val validator = activity.urlValidator

            // Security Check: Ensure the message is from a trusted source.
            val isTrusted = isMainFrame &&
                validator.isAllowed(sourceOrigin.toString()) && /* Check source origin */
                validator.isAllowed(view.url) /* Check loading origin */

            // Only string messages have a body; an ArrayBuffer message has none.
            val body = if (webMessageCompat.type == WebMessageCompat.TYPE_STRING) webMessageCompat.data else null
            // Example: a 600-character string is ignored. An array-buffer message has a null body,
            // which counts as length 0, so it passes this check but then fails JSON parsing on an
            // empty string and returns.
            if (isTrusted && (body?.length ?: 0) <= 512) {
                val json = try {
                    JSONObject(body ?: "")
                } catch (e: Exception) {
                    // Any parse failure ends the whole call, not just this branch.
                    return
                }

                // optString returns an empty string when "type" is missing, which matches no
                // branch, so the message is ignored.
                when (json.optString("type")) {
                    "languageSelected" -> {
                        val type = json.optString("language")
                        if (type in LocaleSettings.SUPPORTED_LOCALES) {
                            val startupFlow = activity.startupFlow
                            // Example: flow enabled with no language set gives LANGUAGE, so the
                            // choice is stored on the flow; in PRELOADER or READY only the
                            // preference below is written.
                            val currentStep = if (!startupFlow.enabled) {
                                StartupStep.PRELOADER
                            } else if (startupFlow.language == null) {
                                StartupStep.LANGUAGE
                            } else {
                                StartupStep.READY
                            }
                            if (currentStep == StartupStep.LANGUAGE && type in LocaleSettings.SUPPORTED_LOCALES) {
                                startupFlow.language = type
                            }
                            // apply writes asynchronously; the stored language is updated for
                            // every supported code, whatever the startup step.
                            activity.getSharedPreferences("alvifen_preferences", Context.MODE_PRIVATE)
                                .edit()
                                .putString("language", type)
                                .apply()
                        }
                    }
                    "enableAppLock" -> {
                        val controller = activity.unlockController
                        // Requests arriving while an attempt is running are dropped.
                        // pendingResult must be set before authenticate().
                        if (controller != null && !controller.authInProgress) {
                            // true asks authenticate to turn the lock on, and false (the next
                            // branch) to turn it off; authenticate is expected to read this value.
                            controller.pendingResult = true
                            controller.authenticate()
                        }
                    }
                    "disableAppLock" -> {
                        val controller = activity.unlockController
                        if (controller != null && !controller.authInProgress) {
                            controller.pendingResult = false
                            controller.authenticate()
                        }
                    }
                    "logout" -> activity.clearUserData()
                    "registerNotifications" -> {
                        // From API 33 the runtime POST_NOTIFICATIONS permission must be requested
                        // first; older versions register the token directly.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            activity.notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                        } else {
                            activity.registerPushToken()
                        }
                    }
                    "deviceAssociation" -> {
                        val association = json.optString("association")
                        // Exactly 48 lowercase hex characters are accepted; uppercase or a missing
                        // value (empty string) is rejected and nothing is stored.
                        if (Pattern.compile("^[a-f0-9]{48}$").matcher(association).matches()) {
                            activity.getSharedPreferences("alvifen_device", Context.MODE_PRIVATE)
                                .edit()
                                .putString("association", association)
                                .putBoolean("associated", true)
                                .putBoolean("refresh_pending", false)
                                .apply()
                        }
                    }
                    "razorpay" -> {
                        // optLong returns 0 when the field is missing or not a number, and the
                        // range starts at 1, so such requests yield no booking; the upper bound is
                        // exclusive.
                        val bookingId = json.optLong("booking_id")
                        val paymentKind = json.optString("payment_kind", "appointment")
                        val paymentBooking = if (
                            bookingId in 1L..<9_007_199_254_740_992L &&
                            paymentKind in listOf("appointment", "service")
                        ) {
                            TimestampedLabel(paymentKind, bookingId)
                        } else null

                        // Amount is in paise, so the accepted range 1..10,000,000 covers 0.01 to
                        // 100,000 rupees; a missing amount reads as 0 and is rejected.
                        val paise = json.optInt("amount")
                        val key = json.optString("key")
                        val orderId = json.optString("order_id")
                        // activity.pendingPayment must be null, so only one checkout can be open
                        // at a time; a second request during a checkout is ignored.
                        if (
                            paymentBooking != null &&
                            paise in 1..10_000_000 &&
                            json.optString("currency") == "INR" &&
                            Pattern.compile("^rzp_(?:test|live)_[A-Za-z0-9]+$").matcher(key).matches() &&
                            Pattern.compile("^order_[A-Za-z0-9]+$").matcher(orderId).matches() &&
                            activity.pendingPayment == null
                        ) {
                            // Set before open() so that a request arriving while checkout starts
                            // is already rejected by the check above.
                            activity.pendingPayment = paymentBooking
                            try {
                                val checkout = Checkout()
                                checkout.setKeyID(key)
                                checkout.open(
                                    activity,
                                    JSONObject()
                                        .put("name", "CareDesk")
                                        .put("order_id", orderId)
                                        .put("amount", paise)
                                        .put("currency", "INR")
                                        .put("description", if (paymentBooking.label == "service") "Service order payment" else "Appointment advance")
                                        .put("theme", JSONObject().put("color", "#1967ff"))
                                )
                            } catch (e: Exception) {
                                // Clearing the pending payment lets a later request start a new
                                // checkout after open() throws; a toast informs the user.
                                activity.pendingPayment = null
                                activity.showToast("Checkout शुरू नहीं हो सका।")
                            }
                        }
                    }
                    "location" -> {
                        // With coarse location already granted the city is suggested at once;
                        // otherwise the permission request is launched.
                        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                            PackageManager.PERMISSION_GRANTED
                        ) {
                            activity.suggestNearestCity()
                        } else {
                            activity.locationPermissionLauncher.launch(Manifest.permission.ACCESS_COARSE_LOCATION)
                        }
                    }
                }
            }
        }
    }

    fun applyPostSplashTheme(theme: Resources.Theme, typedValue: TypedValue) {
        val value = typedValue
        // The true argument resolves references to their final value; a resource id of 0 means no
        // theme, so the current theme is kept. The delegate must be MainActivity.
        if (theme.resolveAttribute(R.attr.postSplashScreenTheme, value, true)) {
            val postSplashThemeResId = value.resourceId
            if (postSplashThemeResId != 0) {
                (delegate as MainActivity).setTheme(postSplashThemeResId)
            }
        }
    }

    fun applySplashTheme() {
        val typedValue = TypedValue()
        val theme = (delegate as MainActivity).theme
        // One TypedValue is reused for every lookup, so each resolveAttribute overwrites the
        // previous result, and applyPostSplashTheme overwrites it once more.
        theme.resolveAttribute(R.attr.windowSplashScreenBackground, typedValue, true)

        if (theme.resolveAttribute(R.attr.windowSplashScreenAnimatedIcon, typedValue, true)) {
            theme.getDrawable(typedValue.resourceId)
        }

        theme.resolveAttribute(R.attr.splashScreenIconSize, typedValue, true)

        applyPostSplashTheme(theme, typedValue)
    }

    /**
     * Runs queued fragment transactions synchronously on the delegate's fragment manager.
     */
    fun commitPendingFragments() {
        (delegate as FragmentActivity).supportFragmentManager.executePendingTransactions()
    }

    /**
     * Counts down on every completion, whether the task succeeded, failed or was cancelled, so a
     * thread waiting on the latch resumes in each case.
     */
    override fun onComplete(task: Task<Any?>) {
        (delegate as CountDownLatch).countDown()
    }

    /**
     * True only for a one-element list whose keyframe is static.
     */
    override fun isStatic(): Boolean {
        // Example: two static keyframes give false, because the size must be exactly 1.
        val item = keyframes
        return item.size == 1 && item.get(0).isStatic
    }

    override fun createAnimation(): BaseKeyframeAnimation<PointF, PointF> {
        val item = keyframes
        // Only the first keyframe decides the animation type; an empty list throws
        // IndexOutOfBoundsException here.
        return if (item.get(0).isStatic) {
            PointKeyframeAnimation(item)
        } else {
            PathKeyframeAnimation(item)
        }
    }

    fun getWebViewFeatures(): Array<String> {
        // Unlike getSupportedFeatures, this returns the features reported by the factory delegate.
        return (delegate as WebViewProviderFactoryBoundaryInterface).supportedFeatures
    }

    @Suppress("UNCHECKED_CAST")
    override fun getKeyframes(): List<Keyframe<PointF>> {
        // At runtime only the List type is checked; the element type is not, so a list of other
        // items fails later, where a keyframe is read.
        return delegate as List<Keyframe<PointF>>
    }
}
