/* Stand-in for androidx.credentials.CustomCredential (R8 name n.h_2): a is the type, b the data. */
package n;

import android.os.Bundle;

public class h_2 {
    public final String a;
    public final Bundle b;

    public h_2(String type, Bundle data) {
        this.a = type;
        this.b = data;
    }
}
