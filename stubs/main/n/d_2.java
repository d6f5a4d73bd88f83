/* Stand-in for androidx.credentials.CredentialManagerCallback (R8 name n.d_2). */
package n;

public interface d_2<R, E> {
    void onResult(R result);
    void onError(E e);
}
