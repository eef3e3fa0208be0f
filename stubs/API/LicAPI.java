/*
 * STAND-IN for the licence library, which can't be had here. It ALWAYS REFUSES: there is no
 * licence server, key, file or setting that makes it grant a licence, so the program exits 3.
 */
package API;

public class LicAPI {

    /** Never initialises: the stand-in has no licence to grant. */
    public boolean initLicense(String version, String licenseFile, String options) {
        return false;
    }

    /** Never grants a feature. */
    public boolean featureStrOK(String feature, String version, String options, String user) {
        return false;
    }
}
