/*
 * Gates WebView downloads: a download proceeds only when its URL passes the activity's validator
 * and its declared MIME type is PNG, JPEG, PDF or application/octet-stream; any other request,
 * including a null type, only shows a Hindi notice.
 */
package app.export;

import android.webkit.CookieManager;
import android.webkit.DownloadListener;

import com.alvifen.app.MainActivity;
import util.DocumentSniffer;

import java.util.Arrays;

public final class DownloadStartListener implements DownloadListener {
    public final MainActivity activity;

    public DownloadStartListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        DocumentSniffer sniffer = this.activity.urlValidator;
        if (!sniffer.isAllowed(url) || !Arrays.asList(new String[]{"image/png", "image/jpeg", "application/pdf", "application/octet-stream"}).contains(mimeType)) {
            this.activity.showToast("केवल सुरक्षित PDF या चित्र डाउनलोड उपलब्ध हैं।");
        } else {
            // The export runs on its own thread with the URL's cookies and the stored
            // privacy_epoch, 0 when never set.
            new Thread(new ExportJob(url, CookieManager.getInstance().getCookie(url), this.activity, this.activity.getSharedPreferences("alvifen_device", 0).getLong("privacy_epoch", 0))).start();
        }
    }
}
