/*
 * Stand-in for androidx.credentials.CredentialProviderFactory (R8 name l0.g_2; the int is R8's
 * merged-class id). b() is tryCreatePreUOemProvider: the stand-in provider n.g_2 when the app's
 * prefs "dev" has key "google", otherwise null.
 */
package l0;

import android.content.Context;

public class g_2 {
    private final Context context;

    public g_2(Context context, int id) {
        this.context = context;
    }

    public n.e_2 b() {
        n.g_2 provider = new n.g_2(context);
        return provider.isAvailableOnDevice() ? provider : null;
    }
}
