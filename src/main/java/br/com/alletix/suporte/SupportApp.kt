package br.com.alletix.suporte

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build

// Process start: shared state, notification channels and the crash guard.
class SupportApp : Application() {
    override fun onCreate() {
        super.onCreate()
        Engine.application = this
        Account.init(this)
        FileManager.INSTANCE.init(this)
        val manager = getSystemService(NotificationManager::class.java)!!
        manager.createNotificationChannel(NotificationChannel(CHANNEL_SHARE, getString(R.string.notif_channel), NotificationManager.IMPORTANCE_LOW))
        manager.createNotificationChannel(NotificationChannel(CHANNEL_DEVICE, getString(R.string.notif_channel_device), NotificationManager.IMPORTANCE_LOW))
        manager.createNotificationChannel(NotificationChannel(CHANNEL_REQUEST, getString(R.string.notif_channel_request), NotificationManager.IMPORTANCE_HIGH))
        // Crash guard: keeps the trace for MainActivity.showLastCrash (prefs "diag"), then lets
        // the previous handler end the process as usual.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            runCatching {
                val version = packageManager.getPackageInfo(packageName, 0).versionName
                val env = "${getString(R.string.app_name)} $version | Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})" +
                    " | ${Build.MANUFACTURER} ${Build.MODEL}"
                // commit(): the process is about to die, an apply() might never reach the disk.
                getSharedPreferences("diag", MODE_PRIVATE).edit()
                    .putString("crash", error.stackTraceToString()).putString("env", env).commit()
            }
            previous?.uncaughtException(thread, error)
        }
    }

    companion object {
        const val CHANNEL_SHARE = "share"
        const val CHANNEL_DEVICE = "device"
        const val CHANNEL_REQUEST = "request"
    }
}
