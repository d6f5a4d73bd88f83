/* Stand-in for googleid's GetSignInWithGoogleOption (R8 name j1.a_2), built from the server client id. */
package j1;

public class a_2 {
    public a_2(String serverClientId) {
    }
}
