/* Stand-in for androidx.credentials.exceptions.GetCredentialCancellationException (R8 name o.a_2). */
package o;

public class a_2 extends c_2 {
    public a_2(CharSequence errorMessage) {
        super(errorMessage);
    }
}
