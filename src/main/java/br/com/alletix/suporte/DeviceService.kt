package br.com.alletix.suporte

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

/** Serviço em primeiro plano que mantém o DeviceEngine conectado com o app em segundo plano. */
class DeviceService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (Build.VERSION.SDK_INT >= 34) startForeground(ID, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        else startForeground(ID, notification())
        DeviceEngine.onState = { getSystemService(NotificationManager::class.java)!!.notify(ID, notification()) }
        DeviceEngine.start()
        return START_STICKY
    }

    override fun onDestroy() {
        DeviceEngine.onState = null
        super.onDestroy()
    }

    private fun notification(): Notification {
        val code = DeviceEngine.code
        return Notification.Builder(this, SupportApp.CHANNEL_DEVICE)
            .setSmallIcon(R.drawable.logo_symbol)
            .setContentTitle(getString(R.string.notif_device_title))
            .setContentText(if (DeviceEngine.online && code != null) getString(R.string.notif_device_text, formatCode(code))
                else getString(R.string.notif_device_wait))
            .setContentIntent(PendingIntent.getActivity(this, ID, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE))
            .setOngoing(true)
            .build()
    }

    companion object {
        private const val ID = 20

        fun start(ctx: Context) { ctx.startForegroundService(Intent(ctx, DeviceService::class.java)) }

        fun stop(ctx: Context) { ctx.stopService(Intent(ctx, DeviceService::class.java)) }

        /** "123456789" -> "123-456-789" (separadores já presentes são descartados). */
        fun formatCode(code: String): String = code.filter { it.isDigit() }.chunked(3).joinToString("-")
    }
}
