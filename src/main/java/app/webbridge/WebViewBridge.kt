package app.webbridge

import a1.a_2
import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Resources
import android.net.Uri
import android.os.Build
import android.util.Log
import android.util.TypedValue
import android.webkit.WebView
import androidx.emoji2.text.s_2
import androidx.fragment.app.a0_2
import androidx.fragment.app.r_2
import app.webbridge.f_2
import app.webbridge.g_2
import app.webbridge.l_2
import app.webbridge.o_2
import com.alvifen.app.MainActivity
import com.alvifen.patient.R
import com.razorpay.Checkout
import common.TaggedCallback
import l1.d_2
import app.export.LocaleSettings
import main.MainMessageListener
import app.export.StartupStep
import app.export.TimestampedLabel
import n5.b_2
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
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import java.util.regex.Pattern
import kotlin.coroutines.coroutineContext

// Adapter whose behaviour depends on the type of [delegate].
open class WebViewBridge(val delegate: Any) :
    WebMessageListenerBoundaryInterface, o_2, f5.b_2, i1.e_2, h3.c_2, v1.b_2 {

    /**
     * The third argument true gives access order: iteration runs from least to most recently read
     * or written entry.
     */
    constructor() : this(LinkedHashMap<Any?, Any?>(0, 0.75f, true) as Any)

    constructor(z: Boolean) : this(AtomicBoolean(z) as Any)

    /**
     * The no-backup file is absent only on first run or after a restore. If preferences already
     * hold data when the file is first created, they came from a backup and are wiped.
     */
    constructor(context: Context) : this(context.getSharedPreferences("com.google.android.gms.appid", 0) as Any) {
        val sharedPreferences = delegate as SharedPreferences
        val noBackupFilesDir = context.noBackupFilesDir
        val file = File(noBackupFilesDir, "com.google.android.gms.appid-no-backup")
        if (!file.exists()) {
            try {
                // The wipe happens only when this call creates the file. If the file already
                // exists or creation fails, preferences stay as they are.
                if (file.createNewFile()) {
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
                // Level 3 is Log.DEBUG.
                if (Log.isLoggable("FirebaseMessaging", 3)) {
                    Log.d("FirebaseMessaging", "Error creating file in no backup dir: " + e.message)
                }
            }
        }
    }

    constructor(block: suspend (f5.c_2) -> Unit) : this(block as Any)

    /**
     * The delegate must be a WebViewProviderFactoryBoundaryInterface. Any other delegate type
     * throws ClassCastException here and in createWebView and a().
     */
    override fun getStatics(): StaticsBoundaryInterface =
        b_2.b(
            StaticsBoundaryInterface::class.java,
            (delegate as WebViewProviderFactoryBoundaryInterface).statics
        ) as StaticsBoundaryInterface

    override fun createWebView(webView: WebView): WebViewProviderBoundaryInterface =
        b_2.b(
            WebViewProviderBoundaryInterface::class.java,
            (delegate as WebViewProviderFactoryBoundaryInterface).createWebView(webView)
        ) as WebViewProviderBoundaryInterface

    override fun get(): Any {
        val context = (delegate as a0_2).d as Context
        return s_2(context, TaggedCallback(9), TaggedCallback(8), 15)
    }

    override fun getSupportedFeatures(): Array<String> =
        arrayOf(
            "WEB_MESSAGE_LISTENER",
            "WEB_MESSAGE_ARRAY_BUFFER"
        )

    override fun onPostMessage(
        view: WebView,
        webMessage: InvocationHandler,
        sourceOrigin: Uri,
        isMainFrame: Boolean,
        replyProxy: InvocationHandler
    ) {
        val webMessageCompat = run {
            val boundaryInterface =
                b_2.b(WebMessageBoundaryInterface::class.java, webMessage) as WebMessageBoundaryInterface
            val ports = boundaryInterface.ports.map {
                d_2().apply {
                    c = b_2.b(
                        WebMessagePortBoundaryInterface::class.java,
                        it
                    ) as WebMessagePortBoundaryInterface
                }
            }.toTypedArray()

            if (l_2.a.b()) {
                val messagePayload = boundaryInterface.messagePayload
                val webMessagePayloadBoundaryInterface =
                    b_2.b(
                        WebMessagePayloadBoundaryInterface::class.java,
                        messagePayload
                    ) as WebMessagePayloadBoundaryInterface
                // Payload type 0 is a string and type 1 an ArrayBuffer. Any other type yields
                // null, and the message is ignored.
                when (webMessagePayloadBoundaryInterface.type) {
                    0 -> a_2(webMessagePayloadBoundaryInterface.asString)
                    1 -> {
                        val dataArray = webMessagePayloadBoundaryInterface.asArrayBuffer
                        a_2().apply {
                            // Throws NullPointerException when the payload reports an ArrayBuffer
                            // but holds none.
                            Objects.requireNonNull(dataArray)
                            b = null
                            a = 1
                        }
                    }
                    else -> null
                }
            } else {
                // Without payload support only the plain data string is read.
                a_2(boundaryInterface.data)
            }
        }

        if (webMessageCompat != null) {
            val replyProxyHandler = b_2.b(
                JsReplyProxyBoundaryInterface::class.java, replyProxy
            ) as JsReplyProxyBoundaryInterface

            val peer = replyProxyHandler.getOrCreatePeer(f_2(0, replyProxyHandler)) as g_2

            val activity = (delegate as MainMessageListener).activity

            val validator = activity.urlValidator

            // Security Check: Ensure the message is from a trusted source.
            val isTrusted = isMainFrame &&
                validator.isTrustedUrl(sourceOrigin.toString()) && /* Check source origin */
                validator.isTrustedUrl(view.url) /* Check loading origin */

            // Bodies over 512 characters are dropped. A null body counts as length 0, and then
            // JSONObject("") fails below, so nothing runs.
            if (isTrusted && (webMessageCompat.b()?.length ?: 0) <= 512) {
                val json = try {
                    JSONObject((webMessageCompat.b() ?: ""))
                } catch (e: Exception) {
                    // Malformed JSON ends handling without any reply.
                    return
                }

                // optString yields "" for a missing type, which matches no branch, so unknown
                // messages are ignored.
                when (json.optString("type")) {
                    "languageSelected" -> {
                        val type = json.optString("language")
                        if (type in LocaleSettings.SUPPORTED_LOCALES) {
                            val startupFlow = activity.startupFlow
                            val currentStep = if (!startupFlow.enabled) {
                                StartupStep.PRELOADER
                            } else if (startupFlow.language == null) {
                                StartupStep.LANGUAGE
                            } else {
                                StartupStep.READY
                            }
                            // The startup flow takes the language only while it is waiting on the
                            // language step. The preference below is written for any supported
                            // locale.
                            if (currentStep == StartupStep.LANGUAGE && type in LocaleSettings.SUPPORTED_LOCALES) {
                                startupFlow.language = type
                            }
                            activity.getSharedPreferences("alvifen_preferences", Context.MODE_PRIVATE)
                                .edit()
                                .putString("language", type)
                                .apply()
                        }
                    }
                    "enableAppLock" -> {
                        val controller = activity.unlockController
                        // Requests arriving while the controller is busy are dropped.
                        // requestedState must be set before start().
                        if (controller != null && !controller.busy) {
                            controller.requestedState = true
                            controller.start()
                        }
                    }
                    "disableAppLock" -> {
                        val controller = activity.unlockController
                        if (controller != null && !controller.busy) {
                            controller.requestedState = false
                            controller.start()
                        }
                    }
                    "logout" -> activity.clearUserData()
                    "registerNotifications" -> {
                        // From API 33 notifications need the runtime POST_NOTIFICATIONS
                        // permission. Earlier versions register the token directly.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            activity.notificationPermissionLauncher.I(Manifest.permission.POST_NOTIFICATIONS)
                        } else {
                            activity.registerPushToken()
                        }
                    }
                    "deviceAssociation" -> {
                        val association = json.optString("association")
                        // Accepts exactly 48 lowercase hex characters.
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
                        val bookingId = json.optLong("booking_id")
                        val paymentKind = json.optString("payment_kind", "appointment")
                        // The upper bound is 2^53 (exclusive), the largest range of integers a
                        // JavaScript number holds exactly. optLong gives 0 when the key is
                        // missing, which fails the range.
                        val paymentBooking = if (
                            bookingId in 1L..<9_007_199_254_740_992L &&
                            paymentKind in listOf("appointment", "service")
                        ) {
                            TimestampedLabel(paymentKind, bookingId)
                        } else null

                        val paise = json.optInt("amount")
                        val key = json.optString("key")
                        val orderId = json.optString("order_id")
                        // The amount is in paise: 1..10_000_000 is ₹0.01 to ₹100,000. optInt gives
                        // 0 when the key is missing, which is rejected.
                        if (
                            paymentBooking != null &&
                            paise in 1..10_000_000 &&
                            json.optString("currency") == "INR" &&
                            Pattern.compile("^rzp_(?:test|live)_[A-Za-z0-9]+$").matcher(key).matches() &&
                            Pattern.compile("^order_[A-Za-z0-9]+$").matcher(orderId).matches() &&
                            activity.pendingPayment == null
                        ) {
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
                                // Clearing the booking lets a later request start a new checkout.
                                activity.pendingPayment = null
                                activity.showToast("Checkout शुरू नहीं हो सका।")
                            }
                        }
                    }
                    "location" -> {
                        // With coarse location already granted a city is suggested now. Otherwise
                        // the permission is requested first.
                        if (t.b_2.a(activity, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                            PackageManager.PERMISSION_GRANTED
                        ) {
                            activity.suggestNearestCity()
                        } else {
                            activity.locationPermissionLauncher.I(Manifest.permission.ACCESS_COARSE_LOCATION)
                        }
                    }
                }
            }
        }
    }

    fun applyPostSplashTheme(theme: Resources.Theme, typedValue: TypedValue) {
        val value = typedValue
        if (theme.resolveAttribute(R.attr.postSplashScreenTheme, value, true)) {
            val postSplashThemeResId = value.resourceId
            // Resource id 0 means the attribute names no theme, so the current theme is kept.
            if (postSplashThemeResId != 0) {
                (delegate as MainActivity).setTheme(postSplashThemeResId)
            }
        }
    }

    /**
     * The delegate must be a MainActivity. One TypedValue is reused for every lookup, so each
     * resolve overwrites the previous result.
     */
    fun applySplashTheme() {
        val typedValue = TypedValue()
        val theme = (delegate as MainActivity).theme
        theme.resolveAttribute(R.attr.windowSplashScreenBackground, typedValue, true)

        if (theme.resolveAttribute(R.attr.windowSplashScreenAnimatedIcon, typedValue, true)) {
            theme.getDrawable(typedValue.resourceId)
        }

        theme.resolveAttribute(R.attr.splashScreenIconSize, typedValue, true)

        applyPostSplashTheme(theme, typedValue)
    }

    fun commitPendingFragments() {
        (delegate as r_2).h.M()
    }

    override suspend fun e(collector: f5.c_2) {
        val safeCollector = g5.j_2(collector, coroutineContext)
        // l() sits in finally, so it runs whether the block completes, throws or is cancelled.
        try {
            (delegate as suspend (f5.c_2) -> Unit).invoke(safeCollector)
        } finally {
            safeCollector.l()
        }
    }

    /**
     * Each call releases one count of the latch.
     */
    override fun f(h1: h3.h) {
        (delegate as CountDownLatch).countDown()
    }

    /**
     * True only for a one-element list whose element reports c().
     */
    override fun g(): Boolean {
        val item = delegate as ArrayList<*>
        return item.size == 1 && (item.get(0) as p1.a_2).c()
    }

    override fun b(): f1.e_2 {
        val item = delegate as ArrayList<*>
        // Throws IndexOutOfBoundsException when the list is empty.
        return if ((item.get(0) as p1.a_2).c()) {
            f1.j_2(1, item)
        } else {
            f1.m_2(item)
        }
    }

    override fun a(): Array<String> {
        return (delegate as WebViewProviderFactoryBoundaryInterface).supportedFeatures
    }

    override fun d(): List<*> {
        return delegate as ArrayList<*>
    }
}
