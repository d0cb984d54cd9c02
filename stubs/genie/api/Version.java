// Stand-in for the genie transport library, written for this project: its version.
package genie.api;

public final class Version {

    private static final int MAJOR = 1;
    private static final int MINOR = 0;
    private static final int REVISION = 0;

    private Version() {
    }

    /**
     * "major.minor.revision" of this stand-in.
     */
    public static String getNumbers() {
        return MAJOR + "." + MINOR + "." + REVISION;
    }
}
