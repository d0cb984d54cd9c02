package cube.service.message;

/**
 * Kind of a recent session: a one-to-one chat or a group chat. {@link #type} is stored in
 * RecentSession.sessionType.
 */
public enum SessionType {

    P2P(0),

    Group(1);

    public final int type;

    SessionType(int type) {
        this.type = type;
    }
}
