/* Stand-in for androidx.credentials.CredentialProvider (R8 name n.e_2). */
package n;

import android.content.Context;
import android.os.CancellationSignal;
import java.util.concurrent.Executor;

public interface e_2 {
    boolean isAvailableOnDevice();
    void onGetCredential(Context context, i_2 request, CancellationSignal signal, Executor executor, d_2<j_2, o.c_2> callback);
}
