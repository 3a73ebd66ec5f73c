/*
 * Downloads a font over HTTP into a fixed file in the app's files directory. It writes to a side
 * file first and then renames it. The work runs only when the Completable is subscribed.
 */
package request

import android.content.Context
import io.reactivex.Completable
import java.io.File
import java.io.IOException
import okhttp3.OkHttpClient
import okhttp3.Request

/** Downloads the icons font file into the app's storage. */
class IconsRequest(private val context: Context, private val okHttpClient: OkHttpClient) {

    fun execute(url: String): Completable = Completable.fromAction {
        okHttpClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("Icons font: HTTP ${response.code()}")
            val file = fontFile(context)
            val partial = File(file.path + ".part")
            // The whole body is read into memory first, so a failed download leaves the final file
            // untouched.
            partial.writeBytes(response.body()!!.bytes())
            if (!partial.renameTo(file)) throw IOException("Icons font: cannot write $file")
        }
    }

    companion object {
        fun fontFile(context: Context) = File(context.filesDir, "icons.ttf")
    }
}
