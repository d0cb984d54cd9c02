package cube.service.common.model;

/**
 * The version of the Cube.
 */
public final class Version {

    /**
     * Major version.
     */
    public final static int MAJOR = 2;

    /**
     * Minor version.
     */
    public final static int MINOR = 6;

    /**
     * Revision
     */
    public final static int REVISION = 485;

    public final static int WB_V = 12730;

    private Version() {
    }

    /**
     * Joins major, minor and revision, for example 2.6.485; WB_V is not part of it.
     */
    public static String getDescription() {
        return MAJOR + "." + MINOR + "." + REVISION;
    }
}
