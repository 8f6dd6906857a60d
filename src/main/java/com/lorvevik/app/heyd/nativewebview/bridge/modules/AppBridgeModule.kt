/*
 * Serves bridge calls for app metadata, text sharing, opening external links and saving an image
 * to the shared gallery. handle dispatches on the handler name. Each handler reads its input from
 * the first argument as trimmed text and answers with a map for the page. Saving takes one of two
 * kinds of source, decodes or downloads the bytes off the main thread, then writes them through
 * MediaStore. Unknown names throw, and only the image path turns failures into a success=false
 * map.
 */
package com.lorvevik.app.heyd.nativewebview.bridge.modules

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import androidx.core.content.pm.PackageInfoCompat
import com.lorvevik.app.heyd.nativewebview.bridge.BridgeModule
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * App bridge module: app info, share, external links and saving images.
 * Handles: appInfo, isNativeApp, share, openExternalUrl, saveImageToGallery
 */
class AppBridgeModule(
    private val activity: Activity,
    private val externalOpener: (String) -> Unit,
) : BridgeModule {

    companion object {
        private const val TAG = "AppBridge"
        private const val TIMEOUT_MS = 15_000
    }

    /**
     * Must match the names handle accepts; a listed name without a when branch would reach the
     * IllegalArgumentException.
     */
    override val handlerNames = setOf("appInfo", "isNativeApp", "share", "openExternalUrl", "saveImageToGallery")

    override suspend fun handle(handlerName: String, args: List<Any?>): Any? {
        return when (handlerName) {
            "appInfo" -> handleAppInfo()
            "isNativeApp" -> true
            "share" -> handleShare(args)
            "openExternalUrl" -> handleOpenExternalUrl(args)
            "saveImageToGallery" -> handleSaveImage(args)
            else -> throw IllegalArgumentException("Unknown handler: $handlerName")
        }
    }

    /** The first argument as trimmed text; "" when it is missing. */
    private fun firstArgument(args: List<Any?>): String = args.firstOrNull()?.toString()?.trim().orEmpty()

    private fun handleAppInfo(): Map<String, Any?> {
        // Flags 0 asks for no extra package sections. PackageInfoCompat gives the long version
        // code on every API level.
        val info = activity.packageManager.getPackageInfo(activity.packageName, 0)
        return mapOf(
            "packageName" to activity.packageName,
            "versionName" to info.versionName,
            "versionCode" to PackageInfoCompat.getLongVersionCode(info),
            "platform" to "android",
            "osVersion" to Build.VERSION.RELEASE,
        )
    }

    private fun handleShare(args: List<Any?>): Map<String, Any?> {
        val text = firstArgument(args)
        // Missing, blank or whitespace-only text trims to empty and is rejected before any UI
        // opens.
        if (text.isEmpty()) return mapOf("success" to false, "error" to "Nothing to share")
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, text)
        }
        // A chooser with no title. success only means the chooser started, not that anything was
        // shared.
        activity.startActivity(Intent.createChooser(send, null))
        return mapOf("success" to true)
    }

    private fun handleOpenExternalUrl(args: List<Any?>): Map<String, Any?> {
        val url = firstArgument(args)
        if (url.isEmpty()) return mapOf("success" to false, "error" to "Missing url")
        // The opener is the activity's openExternal, which logs rather than throws when nothing
        // can open the URL. So any non-empty string answers success.
        externalOpener(url)
        return mapOf("success" to true)
    }

    /**
     * args[0] is a `data:image/...;base64,` URL or an http(s) image URL.
     */
    private suspend fun handleSaveImage(args: List<Any?>): Map<String, Any?> {
        val source = firstArgument(args)
        return try {
            // The else branch returns from the whole function with its own error map, skipping
            // both the destructuring and the save.
            val (mimeType, bytes) = when {
                source.startsWith("data:image/") -> decodeDataUrl(source)
                source.startsWith("http://") || source.startsWith("https://") -> download(source)
                else -> return mapOf("success" to false, "error" to "Unsupported image source")
            }
            mapOf("success" to true, "uri" to saveToGallery(mimeType, bytes))
        } catch (e: Exception) {
            Log.e(TAG, "saveImageToGallery failed", e)
            mapOf("success" to false, "error" to (e.message ?: "Unknown error"))
        }
    }

    private fun decodeDataUrl(dataUrl: String): Pair<String, ByteArray> {
        // For "data:image/png;base64,<payload>" the header is "data:image/png;base64", the MIME
        // type is "image/png", and only the text after the first comma is decoded.
        val header = dataUrl.substringBefore(',')
        // Both checks are needed. Without a comma, substringBefore returns the whole string, which
        // could still end in ";base64".
        require(header.endsWith(";base64") && dataUrl.contains(',')) { "Image data is not base64" }
        val mimeType = header.removePrefix("data:").substringBefore(';')
        // Base64.decode throws IllegalArgumentException on malformed input, and handleSaveImage
        // turns that into an error map.
        return mimeType to Base64.decode(dataUrl.substringAfter(','), Base64.DEFAULT)
    }

    private suspend fun download(url: String): Pair<String, ByteArray> = withContext(Dispatchers.IO) {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = TIMEOUT_MS
            readTimeout = TIMEOUT_MS
        }
        try {
            val code = connection.responseCode
            check(code in 200..299) { "Image download failed: HTTP $code" }
            // A header of "image/png; charset=x" gives "image/png". A missing or non-image type
            // falls back to image/jpeg, which also decides the file extension.
            val mimeType = connection.contentType?.substringBefore(';')?.takeIf { it.startsWith("image/") } ?: "image/jpeg"
            // The whole body is read into memory before anything is saved.
            mimeType to connection.inputStream.use { it.readBytes() }
        } finally {
            connection.disconnect()
        }
    }

    private suspend fun saveToGallery(mimeType: String, bytes: ByteArray): String = withContext(Dispatchers.IO) {
        // An empty decode or download is rejected before any MediaStore row is created.
        require(bytes.isNotEmpty()) { "Image is empty" }
        val resolver = activity.contentResolver
        val values = ContentValues().apply {
            // The extension is the MIME subtype: image/png gives heyd_<millis>.png.
            put(MediaStore.Images.Media.DISPLAY_NAME, "heyd_${System.currentTimeMillis()}.${mimeType.substringAfter('/')}")
            put(MediaStore.Images.Media.MIME_TYPE, mimeType)
            // From Android 10 on, the row goes under Pictures and stays pending, hidden from other
            // apps, until the bytes are written. Older versions set neither column.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
                put(MediaStore.Images.Media.IS_PENDING, 1)
            }
        }
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            ?: throw IllegalStateException("MediaStore insert failed")
        val stream = resolver.openOutputStream(uri) ?: throw IllegalStateException("Cannot open $uri")
        stream.use { it.write(bytes) }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Clearing IS_PENDING publishes the image. It runs only after use has closed the
            // stream.
            resolver.update(uri, ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) }, null, null)
        }
        // The content URI string is what the page receives as "uri".
        uri.toString()
    }
}
