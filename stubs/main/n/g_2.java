/*
 * Stand-in for androidx.credentials.CredentialProviderFrameworkImpl (R8 name n.g_2), also handed
 * out by the stand-in l0.g_2 as the pre-14 provider. No Google here: it is available only when the
 * app's prefs file "dev" has key "google" (an e-mail address), and then answers with a Google ID
 * token credential whose token is "stub." + base64url-no-padding(UTF-8 {"email","name"}), the
 * name being the address's local part; the server stand-in reads exactly that.
 */
package n;

import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.Executor;
import org.json.JSONObject;

public class g_2 implements e_2 {
    private static final String PREFIX = "com.google.android.libraries.identity.googleid.";
    private final Context context;

    public g_2(Context context) {
        this.context = context;
    }

    private String address() {
        return context.getSharedPreferences("dev", Context.MODE_PRIVATE).getString("google", "");
    }

    @Override
    public boolean isAvailableOnDevice() {
        return !address().isEmpty();
    }

    @Override
    public void onGetCredential(Context activity, i_2 request, CancellationSignal signal, Executor executor, d_2<j_2, o.c_2> callback) {
        String email = address();
        String name = email.contains("@") ? email.substring(0, email.indexOf('@')) : email;
        String json;
        try {
            json = new JSONObject().put("email", email).put("name", name).toString();
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
        Bundle data = new Bundle();
        data.putString(PREFIX + "BUNDLE_KEY_ID", email);
        data.putString(PREFIX + "BUNDLE_KEY_ID_TOKEN", "stub." + Base64.getUrlEncoder().withoutPadding()
                .encodeToString(json.getBytes(StandardCharsets.UTF_8)));
        data.putString(PREFIX + "BUNDLE_KEY_DISPLAY_NAME", name);
        executor.execute(() -> callback.onResult(new j_2(new h_2(PREFIX + "TYPE_GOOGLE_ID_TOKEN_CREDENTIAL", data))));
    }
}
