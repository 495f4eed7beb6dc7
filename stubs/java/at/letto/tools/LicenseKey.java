// Stand-in for the shared tools' LicenseKey: a licence check that never yields a key,
// so encrypted questions stay locked.
package at.letto.tools;

public class LicenseKey {

    public LicenseKey(String licence, String secret) {
    }

    /** the key of a question collection: there is no licence here, so never a key */
    public String getKeyForBeispielsammlung(String name) {
        return null;
    }
}
