// Stand-in for androidx.core.content.FileProvider: shares files under the cache directory as
// content:// URIs named after update_file_paths' <cache-path name="updates" path="updates/">.
package androidx.core.content

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import java.io.File

open class FileProvider : ContentProvider() {
    override fun onCreate() = true
    /**
     * Always the APK type; the library derives the type from the file extension.
     */
    override fun getType(uri: Uri) = "application/vnd.android.package-archive"
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
    /**
     * Insert and update throw in the library, but not here.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0

    companion object {
        private fun root(context: Context) = File(context.cacheDir, "updates")

        @JvmStatic
        fun getUriForFile(context: Context, authority: String, file: File): Uri {
            val relative = file.canonicalFile.relativeTo(root(context).canonicalFile)
            require(!relative.path.startsWith("..")) { "Failed to find configured root that contains $file" }
            return Uri.Builder().scheme("content").authority(authority).path("updates/$relative").build()
        }
    }
}
