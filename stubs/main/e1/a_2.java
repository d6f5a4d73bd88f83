/* Stand-in for googleid's GoogleIdTokenParsingException (R8 name e1.a_2). */
package e1;

public class a_2 extends Exception {
    public a_2(Throwable cause) {
        super(cause);
    }
}
