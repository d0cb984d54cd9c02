// Stand-in for the genie transport library, written for this project: its log.
package genie.util.log;

/**
 * Writes to System.out, so it works on Android and on a plain JVM alike.
 */
public final class Logger {

    private Logger() {
    }

    /**
     * Debug line tagged with the class's simple name.
     */
    public static void d(Class<?> clazz, String message) {
        System.out.println("D/genie " + clazz.getSimpleName() + ": " + message);
    }
}
