/* Stand-in for androidx.credentials.exceptions.GetCredentialException (R8 name o.c_2). */
package o;

public class c_2 extends Exception {
    public c_2(CharSequence errorMessage) {
        super(errorMessage == null ? null : errorMessage.toString());
    }
}
