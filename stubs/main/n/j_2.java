/* Stand-in for androidx.credentials.GetCredentialResponse (R8 name n.j_2): a is the credential. */
package n;

public class j_2 {
    public final Object a;

    public j_2(Object credential) {
        this.a = credential;
    }
}
