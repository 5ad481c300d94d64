/*
 * Runs ExportJob against a local HTTPS server whose request path sets the response: content type,
 * status code and body. The server's self-signed key becomes the default for HttpsURLConnection,
 * so connections to localhost complete. The cases cover a PDF that is sniffed, saved and shared,
 * every failure path ending in the failure toast with an empty exports folder, an export from an
 * earlier privacy epoch, and the WebView download listener's checks on origin and type.
 */
package com.alvifen.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import app.export.*;

import com.sun.net.httpserver.*;

import java.io.*;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExportTest {
    /**
     * FAILED is ExportNotifier's toast text. UNSAFE is the toast for downloads refused at the
     * listener.
     */
    static final String FAILED = "दस्तावेज़ डाउनलोड नहीं हो सका।", UNSAFE = "केवल सुरक्षित PDF या चित्र डाउनलोड उपलब्ध हैं।";
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final File exports = new File(activity.getCacheDir(), "exports");
    /**
     * Holds the Cookie header of the latest request. The handler runs on pool threads, so an
     * atomic reference makes the value visible to the test thread.
     */
    private final AtomicReference<String> cookie = new AtomicReference<>();
    private HttpsServer server;

    /** Serves /<content type>/<status>/<body> over HTTPS on localhost, trusted by this test alone. */
    @Before
    public void serve() throws Exception {
        // Resets FileProvider's remembered roots before each case, so uris resolve against this
        // activity's cache directory.
        MainActivityTest.forgetFileProviderRoots();
        // keytool will not write into an existing empty file, so the temp file is deleted and only
        // its unique name is kept.
        File store = File.createTempFile("export", ".p12");
        store.delete();
        // One-day RSA key whose SAN is dns:localhost, which hostname verification matches for the
        // localhost URLs below.
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
                "-alias", "local", "-dname", "CN=localhost", "-ext", "san=dns:localhost", "-validity", "1",
                "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "secret")
                .inheritIO().start().waitFor();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(new FileInputStream(store), "secret".toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "secret".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same keystore serves as the server's key and the client's trust material, so the
        // client accepts exactly this self-signed certificate.
        tmf.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        // Sets the process-wide default factory, so every HttpsURLConnection opened afterwards in
        // this JVM uses this context.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        // Port 0 takes any free port, and download() reads the real port from getAddress().
        server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            // A split with limit 5 gives an empty first part, then type, subtype, status and the
            // rest as the body, so a body may contain slashes. getPath decodes %25, so
            // "/application/pdf/404/%25PDF-1.7" gives status "404" and body "%PDF-1.7".
            String[] part = exchange.getRequestURI().getPath().split("/", 5);
            cookie.set(exchange.getRequestHeaders().getFirst("Cookie"));
            // "big" streams 11 MiB without a length; "big-by-header" only announces 11 MiB.
            byte[] body = part[4].equals("big") ? new byte[11 << 20] : part[4].startsWith("big") ? new byte[0] : part[4].getBytes("ISO-8859-1");
            exchange.getResponseHeaders().set("Content-Type", part[1] + "/" + part[2]);
            // Every response carries a Location header, so the 302 case offers a redirect, which
            // the job is expected not to follow.
            exchange.getResponseHeaders().set("Location", "https://localhost/");
            // A length of 0 makes HttpServer send a chunked body of unknown size. For
            // "big-by-header", the announced length is 11 MiB while nothing is written.
            exchange.sendResponseHeaders(Integer.parseInt(part[3]), part[4].equals("big") ? 0 : part[4].startsWith("big") ? 11 << 20 : body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        // A cached pool answers requests on threads other than the test's.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private void download(String path) {
        // The job runs synchronously on the test thread. Idling the main looper then runs what it
        // posted, such as the share chooser or the failure toast.
        new ExportJob("https://localhost:" + server.getAddress().getPort() + path, "sid=1", activity, 0).run();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadIsSniffedSavedAndShared() throws Exception {
        // A file backdated two hours is planted, and the next export is expected to remove it.
        exports.mkdirs();
        File old = new File(exports, "old.pdf");
        old.createNewFile();
        old.setLastModified(System.currentTimeMillis() - 2 * 3600000L);
        // Served as octet-stream, but the body starts with %PDF, so the shared type is
        // application/pdf and the file name ends in .pdf.
        download("/application/octet-stream/200/%25PDF-1.7");
        // The cookie string given to the job is sent on the request.
        assertEquals("sid=1", cookie.get());
        assertFalse(old.exists());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", send.getType());
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(shared.getLastPathSegment().endsWith(".pdf"));
        // The share intent grants read access to its uri, so the receiving app can open the file.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Only the new export is left in the folder.
        assertEquals(1, exports.list().length);
    }

    @Test
    public void everyFailureEndsInTheNoticeAndLeavesNoFile() {
        exports.mkdirs();
        // In order: a redirect, an HTML content type over PDF bytes, an 11 MiB streamed body, an
        // announced 11 MiB length, a body that is not a PDF, and a 404.
        String[] failures = {"/application/pdf/302/%25PDF-1.7", "/text/html/200/%25PDF-1.7", "/image/png/200/big", "/image/png/200/big-by-header",
                "/application/pdf/200/hello", "/application/pdf/404/%25PDF-1.7"};
        for (String path : failures) {
            // The toast is reset for each path, so the check reads this attempt's toast.
            ShadowToast.reset();
            download(path);
            assertEquals(path, FAILED, ShadowToast.getTextOfLatestToast());
            assertArrayEquals(path, new String[0], exports.list());
        }
        // A plain http URL fails even with a valid PNG type, and nothing is shared.
        new ExportJob("http://localhost:" + server.getAddress().getPort() + "/image/png/200/x", null, activity, 0).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(FAILED, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void fileFromAnOlderEpochIsDeletedNotShared() throws Exception {
        exports.mkdirs();
        File file = new File(exports, "a.pdf");
        file.createNewFile();
        // The file is recreated after clearUserData so it exists when the job runs. The job
        // deletes it and starts no share.
        activity.clearUserData();
        file.createNewFile();
        new ExportJob(activity, 0, file, FileKind.PDF).run();
        assertFalse(file.exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void downloadStartAcceptsOnlySafeFilesOnTheOrigin() throws Exception {
        // The arguments are url, user agent, content disposition, mime type and length. A foreign
        // origin is refused even for a PDF, and a zip on the app's origin is refused by its type.
        shadowOf(activity.web).getDownloadListener().onDownloadStart("https://evil.example/a.pdf", "", "", "application/pdf", 1);
        assertEquals(UNSAFE, ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        shadowOf(activity.web).getDownloadListener().onDownloadStart("https://health-portal.example/a.zip", "", "", "application/zip", 1);
        assertEquals(UNSAFE, ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        // Accepted: the job runs off the main thread; the site is not reachable here, so it fails.
        shadowOf(activity.web).getDownloadListener().onDownloadStart("https://health-portal.example/a.pdf", "", "", "application/pdf", 1);
        // Runs the main looper until any toast shows, then checks that it is the failure notice
        // and not UNSAFE.
        MainActivityTest.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(FAILED, ShadowToast.getTextOfLatestToast());
    }
}
