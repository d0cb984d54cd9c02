/*
 * Contract for the recent-session list: listeners, queries, adding, deleting and pinning sessions,
 * and unread counts per session or overall.
 */
package cube.service.recent;

import cube.data.model.db.RecentSession;
import cube.service.common.CubeCallback;

import java.util.List;

/**
 * 最近使用会话服务接口。
 */
public interface RecentSessionService {

    public void addRecentSessionListener(RecentSessionListener listener);

    public void removeRecentSessionListener(RecentSessionListener listener);

    /**
     * Returns the sessions directly, while the overload below delivers the same kind of list
     * through a CubeCallback.
     */
    public List<RecentSession> queryRecentSessions();

    public void queryRecentSessions(CubeCallback<List<RecentSession>> callback);

    public void addRecentSession(RecentSession recentSession);

    public void deleteRecentSession(RecentSession recentSession);

    /**
     * The pin is given as a long value rather than a boolean flag.
     */
    public void setRecentSessionTop(RecentSession recentSession, long top);

    public int getAllUnreadCount();

    public int getUnreadCount(String sessionId);

    /**
     * Clearing takes a domain as well as the session ID, unlike getUnreadCount.
     */
    public void clearUnreadCount(String domain, String sessionId);
}
