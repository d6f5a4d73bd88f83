/* Stand-in for androidx.credentials.GetCredentialRequest (R8 name n.i_2), as GoogleSignIn builds it. */
package n;

public class i_2 {
    public i_2(java.util.List<j1.a_2> credentialOptions) {
    }
}
