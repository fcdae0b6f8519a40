package er

import android.content.Context
import java.io.File

/** Tells whether the device is safe for paying through bank apps: no su binary on the usual paths. */
class SafetyChecker {

    fun isAvailable(context: Context): Boolean {
        return SU_PATHS.none { File(it).exists() }
    }

    companion object {
        private val SU_PATHS = listOf("/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/app/Superuser.apk")
    }
}
