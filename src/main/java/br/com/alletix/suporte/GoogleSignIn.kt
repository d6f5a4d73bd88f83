package br.com.alletix.suporte

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import androidx.credentials.CredentialManager
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.concurrent.Executor
import org.json.JSONObject

object GoogleSignIn {
    @Volatile private var clientId: String? = null

    // The server's web OAuth client id from /api/auth/config; cached once it is known.
    fun loadClientId(): String? {
        // A cached id is returned without a request; a null result is never kept, so the next call
        // asks the server again.
        clientId?.let { return it }
        val id = try {
            Account.http.newCall(Account.request("/api/auth/config")).execute().use { resp ->
                if (resp.isSuccessful)
                    // A missing body is parsed as an empty object.
                    JSONObject(resp.body?.string() ?: "{}").str("google_client_id")
                else null
            }
        } catch (_: Exception) {
            // Network and parse errors give null instead of throwing.
            null
        }
        clientId = id
        return id
    }

    // Custom Tabs extras: dark toolbar colour, dark colour scheme (2), page title shown (1).
    fun openInAppBrowser(activity: Activity, url: String): Boolean = try {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
            // The session extra must be present, even with a null binder, for a browser to treat
            // this as a Custom Tab.
            putExtras(Bundle().apply { putBinder("android.support.customtabs.extra.SESSION", null) })
            putExtra(
                "android.support.customtabs.extra.TOOLBAR_COLOR",
                0xFF060A08.toInt(),
            )
            putExtra(
                "androidx.browser.customtabs.extra.COLOR_SCHEME",
                2,
            )
            putExtra(
                "android.support.customtabs.extra.TITLE_VISIBILITY",
                1,
            )
        }
        // With no app to handle the URL, the exception is caught and false is returned.
        activity.startActivity(intent)
        true
    } catch (_: Exception) {
        false
    }

    // Asks Credential Manager for a Google ID token. On Android 14+ the framework provider
    // is preferred, otherwise the pre-14 provider is used. A failure while setting up the
    // request falls back.
    fun start(
        activity: Activity,
        serverClientId: String,
        onToken: (String) -> Unit,
        onFallback: () -> Unit,
    ) {
        // The request is built outside runCatching, so a failure here reaches the caller instead
        // of onFallback.
        val request = GetCredentialRequest(listOf(GetSignInWithGoogleOption.Builder(serverClientId).build()))
        // Any exception while building the callback, choosing a provider or starting the call goes
        // to onFallback.
        runCatching {
            val signal = CancellationSignal()
            // Callbacks are delivered on the activity's main thread.
            val executor: Executor = activity.mainExecutor
            val callback = object : CredentialManagerCallback<GetCredentialResponse, GetCredentialException> {
                override fun onResult(result: GetCredentialResponse) {
                    val credential = result.credential

                    // Only a credential of the Google ID token type yields a token; any other
                    // result falls back.
                    if (
                        credential is CustomCredential &&
                        credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
                    ) {
                        val data = credential.data
                        // A missing or empty id or token throws GoogleIdTokenParsingException, so
                        // onToken is not called.
                        val idToken: String = GoogleIdTokenCredential.createFrom(data).idToken
                        onToken(idToken)
                        return
                    }
                    onFallback()
                }

                override fun onError(e: GetCredentialException) {
                    // A cancelled request is ignored; any other error falls back.
                    if (e !is GetCredentialCancellationException) onFallback()
                }
            }
            // With no provider on the device, the error goes through the same callback, so onError's
            // rules apply.
            CredentialManager.create(activity).getCredentialAsync(
                activity,
                request,
                signal,
                executor,
                callback,
            )
        }.onFailure { onFallback() }
    }
}
