package br.com.alletix.suporte

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper

/**
 * Serviço em primeiro plano que segura a MediaProjection. Com o extra "request" a tela vai pro
 * DeviceStream (sessão de um técnico neste aparelho); sem ele, pro Engine (código de suporte).
 */
class ShareService : Service() {
    private var projection: MediaProjection? = null
    private var request: String? = null
    private var mic = false

    private val callback = object : MediaProjection.Callback() {
        // The system or the status-bar chip ended the projection.
        override fun onStop() { if (request != null) DeviceStream.stop(true) else Engine.onProjectionStopped() }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            STOP -> if (request != null) DeviceStream.stop(true) else Engine.stopSharing()
            CAMERA -> foreground(true)
            else -> try {
                request = intent?.getStringExtra("request")
                mic = if (request != null) DeviceAudio.micAllowed(application) else intent?.getBooleanExtra("mic", false) == true
                // API 34: the service must be in the foreground before the token is used.
                foreground(false)
                @Suppress("DEPRECATION")
                val p = getSystemService(MediaProjectionManager::class.java)!!.getMediaProjection(
                    intent!!.getIntExtra("result_code", Activity.RESULT_OK), intent.getParcelableExtra("data")!!)
                projection = p
                p.registerCallback(callback, Handler(Looper.getMainLooper()))
                request?.let { DeviceStream.start(this, p, it) } ?: Engine.startSharing(this, p, mic)
            } catch (t: Throwable) {
                if (request != null) DeviceStream.stop(true) else Engine.fail(Engine.describe(t))
            }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        projection?.unregisterCallback(callback)
        projection?.stop()
        super.onDestroy()
    }

    private fun foreground(camera: Boolean) {
        var type = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
        if (mic) type = type or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        if (camera) type = type or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
        if (Build.VERSION.SDK_INT >= 29) startForeground(ID, notification(this), type)
        else startForeground(ID, notification(this))
    }

    companion object {
        private const val ID = 7
        private const val STOP = "br.com.alletix.suporte.STOP_SHARE"
        private const val CAMERA = "br.com.alletix.suporte.CAMERA"

        /** Engine and DeviceStream call this when they end; the projection stops with the service. */
        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, ShareService::class.java))
        }

        /** Repaints the notification (Engine calls it when control changes, while sharing). */
        fun refresh(ctx: Context) {
            ctx.getSystemService(NotificationManager::class.java)!!.notify(ID, notification(ctx))
        }

        @Suppress("DEPRECATION")
        private fun notification(ctx: Context): Notification {
            val text = when {
                Engine.controlOn -> R.string.notif_text_control_on
                Engine.sharing -> R.string.notif_text_control_off
                else -> R.string.notif_text
            }
            val stop = PendingIntent.getService(ctx, 1,
                Intent(ctx, ShareService::class.java).setAction(STOP), PendingIntent.FLAG_IMMUTABLE)
            return Notification.Builder(ctx, SupportApp.CHANNEL_SHARE)
                .setSmallIcon(R.drawable.logo_symbol)
                .setContentTitle(ctx.getString(R.string.notif_title))
                .setContentText(ctx.getString(text))
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(ctx, 0,
                    Intent(ctx, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE))
                .addAction(R.drawable.i_stop, ctx.getString(R.string.notif_stop), stop)
                .build()
        }
    }
}
