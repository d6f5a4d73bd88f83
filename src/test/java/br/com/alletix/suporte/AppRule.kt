package br.com.alletix.suporte

import android.content.Context
import br.com.alletix.suporte.stub.StubServer
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowEnvironment

/**
 * `@get:Rule val app = AppRule()` in a Robolectric test: for each test a fresh server stand-in
 * (app.server: its state; app.url), the keystore and credential-service stand-ins, the app pointed
 * at the stand-in (prefs "dev"/"server"), and shared storage as a device has (Robolectric has no
 * external dir, so Environment.isExternalStorageManager() would throw). Runs inside the sandbox, after
 * SupportApp.onCreate and before the test launches an activity.
 */
class AppRule : ExternalResource() {
    lateinit var server: StubServer
    val url get() = server.url

    override fun before() {
        FakeAndroidKeyStore.install()
        Devices.credentials(RuntimeEnvironment.getApplication())
        ShadowEnvironment.addExternalDir("emulated/0")
        server = StubServer().apply { start() }
        RuntimeEnvironment.getApplication().getSharedPreferences("dev", Context.MODE_PRIVATE)
            .edit().putString("server", server.url).commit()
    }

    override fun after() = server.shutdown()
}
