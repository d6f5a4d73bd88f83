/* Stand-in for androidx.credentials.exceptions.GetCredentialProviderConfigurationException (R8 name o.b). */
package o;

public class b extends c_2 {
    public b(CharSequence errorMessage, String type) {
        super(errorMessage);
    }
}
