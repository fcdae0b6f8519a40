package utils

import java.io.File

/** File helpers. */
object FileUtils {
    /** Deletes everything inside dir, keeping dir itself; a missing dir is left alone. */
    @JvmStatic
    fun deleteContents(dir: File?) {
        dir?.listFiles()?.forEach { it.deleteRecursively() }
    }
}
