/*
 * Holds millisecond durations from one millisecond to one day, each the previous unit times its
 * factor, plus a flag constant and a source-only marker annotation.
 */
package cube.core;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public final class TimeConstants {

    /**
     * 毫秒与毫秒的倍数
     */
    public static final int ONE = 1;
    public static final int SECOND_MS = 1000;
    public static final int MINUTE_MS = 60000;
    public static final int HOUR_MS = 3600000;
    public static final int DAY_MS = 86400000;

    public static final int FLAG_BASE = 1407432704;

    @Retention(RetentionPolicy.SOURCE)
    public @interface SourceRetained {
    }
}
