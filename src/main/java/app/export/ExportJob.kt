/*
 * Downloads a document over HTTPS and then shares it, as two modes of one Runnable chosen by kind.
 * Kind 0 checks the response status, declared type and size, streams the body into the cache
 * "exports" folder, sniffs the first bytes to pick a FileKind and renames the file with its
 * extension. It then posts a kind-1 job carrying the same epoch to the main looper. The share job
 * opens a chooser only if the stored privacy epoch still equals that epoch; any download failure
 * posts an ExportNotifier instead.
 */
package app.export

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.core.content.FileProvider
import app.ui.ExportNotifier
import java.io.File
import java.net.URL
import java.util.UUID
import javax.net.ssl.HttpsURLConnection

/**
 * The secondary constructors fix what payload and extra hold for each kind, and the casts in
 * download() and share() depend on that pairing.
 */
class ExportJob private constructor(
    val kind: Int,
    val context: Context,
    val epoch: Long,
    val payload: Any,
    val extra: Any?
) : Runnable {
    constructor(context: Context, epoch: Long, payload: File, extra: FileKind) : this(1, context, epoch, payload, extra)
    constructor(url: String, cookie: String?, context: Context, epoch: Long) : this(0, context, epoch, url, cookie)

    override fun run() {
        when (kind) {
            // Every kind other than 0 runs share().
            0 -> download()
            else -> share()
        }
    }

    private fun download() {
        val url = payload as String
        val cookie = extra as String?
        val ctx = context
        var c: HttpsURLConnection? = null
        val ok = try {
            c = URL(url).openConnection() as HttpsURLConnection
            // With redirects off, a 3xx response keeps responseCode at that code, so the check
            // below rejects it instead of following it.
            c.instanceFollowRedirects = false
            c.connectTimeout = 10_000; c.readTimeout = 15_000
            if (cookie != null) {
                c.setRequestProperty("Cookie", cookie)
            }
            // A null contentType is not in the list and is rejected; parameters are dropped, so
            // "image/png; charset=x" compares as "image/png". contentLengthLong is -1 when
            // unknown, which passes here, so the read loop enforces the limit too.
            if (c.responseCode != 200 ||
                (c.contentType?.substringBefore(';') !in listOf("image/png", "image/jpeg", "application/pdf", "application/octet-stream") ||
                        c.contentLengthLong > 10 * 1024 * 1024)) {
                throw IllegalStateException("Unsafe download")
            }
            val dir = File(ctx.cacheDir, "exports").apply { mkdirs() }
            // Deletes export files last modified more than 3,600,000 ms (one hour) ago.
            dir.listFiles()?.filter { it.lastModified() < System.currentTimeMillis() - 60 * 60 * 1000 }?.forEach { it.delete() }
            val temp = File(dir, "alvifen-${UUID.randomUUID()}.png")
            c.inputStream.use { input ->
                temp.outputStream().use { output ->
                    val b = ByteArray(8 * 1024)
                    var total = 0
                    while (true) {
                        val n = input.read(b)
                        if (n < 0) break
                        total += n
                        // The limit is 10,485,760 bytes, checked before writing, so the file never
                        // exceeds it.
                        if (total > 10 * 1024 * 1024) {
                            temp.delete()
                            throw IllegalStateException("Size limit")
                        }
                        output.write(b, 0, n)
                    }
                }
            }
            // The real document type is taken from the first bytes of the file
            val header = ByteArray(8)
            var headRead = 0
            temp.inputStream().use { input ->
                while (headRead < header.size) {
                    val n = input.read(header, headRead, header.size - headRead)
                    if (n < 0) break
                    headRead += n
                }
            }
            val kind = FileKind.sniff(header, c.contentType ?: "") ?: run {
                temp.delete()
                throw IllegalStateException("Unsupported document")
            }
            val target = File(dir, "alvifen-${UUID.randomUUID()}.${kind.extension}")
            if (!temp.renameTo(target)) {
                temp.delete()
                throw IllegalStateException("Export unavailable")
            }
            c.disconnect()
            // The share step runs on the main thread, since it starts an activity.
            Handler(Looper.getMainLooper()).post(ExportJob(ctx, epoch, target, kind))
            true
        } catch (e: Exception) { c?.disconnect(); false }
        if (!ok) {
            Handler(Looper.getMainLooper()).post(ExportNotifier(ctx, 1))
        }
    }

    private fun share() {
        val file = payload as File
        val kind = extra as FileKind
        val ctx = context
        // A missing key reads as 0L; if the epoch changed after the job was created, the file is
        // deleted and nothing is shared.
        if (ctx.getSharedPreferences("alvifen_device", 0).getLong("privacy_epoch", 0L) != epoch) {
            file.delete()
            return
        }
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.files", file)
        // The read-grant flag lets the chosen app open the content URI.
        ctx.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType(kind.mimeType)
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), "सुरक्षित दस्तावेज़ साझा करें"))
    }
}
