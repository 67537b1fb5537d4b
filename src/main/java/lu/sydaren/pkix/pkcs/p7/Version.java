package lu.sydaren.pkix.pkcs.p7;

/**
 * This class returns the version number in use.
 */
public class Version {

    /**
     * The version name and/or its release build number.
     */
    private static final String VERSION = "1.3 Build 1";

    /**
     * Get the current version number.
     * 
     * @return the version number.
     */
    public static String getVersion() {
        // A fixed string in the class; nothing is read from the build at runtime.
        return VERSION;
    }
}
