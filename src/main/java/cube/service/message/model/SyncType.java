/*
 * Simple or full sync, each with the lowercase string used in messages.
 */
package cube.service.message.model;

/**
 * 同步类型。
 */
public enum SyncType {

    SIMPLE("simple"),

    FULL("full");

    public String type;

    SyncType(String type) {
        this.type = type;
    }

    /**
     * Matches on the string value. Null or any unknown string falls back to SIMPLE; for example,
     * "full" gives FULL and "x" gives SIMPLE.
     */
    public static SyncType parse(String type) {
        for (SyncType st : SyncType.values()) {
            if (st.type.equals(type)) {
                return st;
            }
        }
        return SyncType.SIMPLE;
    }
}
