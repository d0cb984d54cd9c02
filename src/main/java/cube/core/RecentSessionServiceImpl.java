package cube.core;

import android.content.Context;

import cube.data.db.RoomDatabaseFactory;
import cube.data.model.db.Message;
import cube.data.model.db.RecentSession;
import cube.impl.license.CubeLicense;
import cube.service.common.CubeCallback;
import cube.service.recent.RecentSessionListener;
import cube.service.recent.RecentSessionService;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Recent sessions kept in the local database only. The message service and the message sync
 * write the rows as messages come and go and report them through notifyRecentSessionChanged;
 * this module reads them, changes them on the caller's request and tells the listeners, always
 * on the main thread.
 */
public class RecentSessionServiceImpl implements RecentSessionService, EngineModule {

    private static final String TAG = "RecentSessionService";

    private final List<RecentSessionListener> listeners = new CopyOnWriteArrayList<>();

    public RecentSessionServiceImpl(Context context) {
        Logger2.debug(TAG, "RecentSessionService:new");
    }

    @Override
    public void start2() {
        // Nothing to connect: every call reads or writes the current user's database directly.
        Logger2.debug(TAG, "RecentSessionService:start");
    }

    @Override
    public void stop() {
        listeners.clear();
        Logger2.debug(TAG, "RecentSessionService:stop");
    }

    @Override
    public void updateLicense(CubeLicense license) {
        // The sessions live in the local database, so no server address from the licence applies.
        Logger2.debug(TAG, "RecentSessionService:updateLicense, local data only");
    }

    @Override
    public void addRecentSessionListener(RecentSessionListener listener) {
        if (null != listener && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeRecentSessionListener(RecentSessionListener listener) {
        listeners.remove(listener);
    }

    /**
     * Reads the database on the caller's thread, so it must not be called on the main thread.
     * Top sessions come first, then the newest.
     */
    @Override
    public List<RecentSession> queryRecentSessions() {
        return RoomDatabaseFactory.getRecentSessionDao().findAll();
    }

    @Override
    public void queryRecentSessions(final CubeCallback<List<RecentSession>> callback) {
        if (null == callback) {
            return;
        }
        ThreadPool.execute2(new Runnable() {
            @Override
            public void run() {
                final List<RecentSession> sessions = queryRecentSessions();
                MainThreadExecutor.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSucceed(sessions);
                    }
                });
            }
        });
    }

    @Override
    public void addRecentSession(final RecentSession recentSession) {
        if (null == recentSession) {
            return;
        }
        ThreadPool.execute2(new Runnable() {
            @Override
            public void run() {
                RoomDatabaseFactory.getRecentSessionDao().saveOrUpdate(recentSession);
                notifyRecentSessionAdded(Collections.singletonList(recentSession));
            }
        });
    }

    @Override
    public void deleteRecentSession(final RecentSession recentSession) {
        if (null == recentSession) {
            return;
        }
        ThreadPool.execute2(new Runnable() {
            @Override
            public void run() {
                RoomDatabaseFactory.getRecentSessionDao().delete(recentSession);
                notifyRecentSessionDeleted(Collections.singletonList(recentSession));
            }
        });
    }

    /**
     * top is the time the session was pinned, 0 to unpin; sessions are listed by it first.
     */
    @Override
    public void setRecentSessionTop(final RecentSession recentSession, final long top) {
        if (null == recentSession) {
            return;
        }
        ThreadPool.execute2(new Runnable() {
            @Override
            public void run() {
                recentSession.topTime = top;
                // Only topTime changes: the stored row keeps the messages that came since the query.
                RecentSession stored = RoomDatabaseFactory.getRecentSessionDao().queryRecentSession(recentSession.sessionId);
                stored.topTime = top;
                RoomDatabaseFactory.getRecentSessionDao().saveOrUpdate(stored);
                notifyRecentSessionChanged(Collections.singletonList(stored));
            }
        });
    }

    /**
     * Counts the stored messages other users sent to this user that are not marked read. Reads the
     * database on the caller's thread.
     */
    @Override
    public int getAllUnreadCount() {
        return RoomDatabaseFactory.getMessageDao().queryUnreadNumber(SpUtil.getCubeId(), false);
    }

    /**
     * Counts the unread messages of one chat: a peer's cube id or a group id. Reads the database on
     * the caller's thread.
     */
    @Override
    public int getUnreadCount(String sessionId) {
        return RoomDatabaseFactory.getMessageDao().queryUnreadNumber(sessionId, SpUtil.getCubeId(), false);
    }

    /**
     * Marks every stored message of the chat as read and recounts the session's unread messages
     * for domain, the cube id of the user who read them. Nothing is sent to the server.
     */
    @Override
    public void clearUnreadCount(final String domain, final String sessionId) {
        if (null == sessionId) {
            return;
        }
        ThreadPool.execute2(new Runnable() {
            @Override
            public void run() {
                List<Message> unread = RoomDatabaseFactory.getMessageDao().queryUnreadMessages(sessionId, false);
                if (CollectionUtil.isNotEmpty(unread)) {
                    for (Message message : unread) {
                        message.receipted = true;
                    }
                    RoomDatabaseFactory.getMessageDao().saveOrUpdate(unread);
                }

                RecentSession recentSession = RoomDatabaseFactory.getRecentSessionDao().queryRecentSession(sessionId);
                if (null != recentSession) {
                    recentSession.unreadCount = RoomDatabaseFactory.getMessageDao().queryUnreadNumber(sessionId, domain, false);
                    RoomDatabaseFactory.getRecentSessionDao().saveOrUpdate(recentSession);
                    notifyRecentSessionChanged(Collections.singletonList(recentSession));
                }
            }
        });
    }

    private void notifyRecentSessionAdded(final List<RecentSession> sessions) {
        MainThreadExecutor.post(new Runnable() {
            @Override
            public void run() {
                for (RecentSessionListener listener : listeners) {
                    listener.onRecentSessionAdded(sessions);
                }
            }
        });
    }

    private void notifyRecentSessionDeleted(final List<RecentSession> sessions) {
        MainThreadExecutor.post(new Runnable() {
            @Override
            public void run() {
                for (RecentSessionListener listener : listeners) {
                    listener.onRecentSessionDeleted(sessions);
                }
            }
        });
    }

    /**
     * Called by the message service and the message sync after they wrote these sessions.
     */
    public void notifyRecentSessionChanged(final List<RecentSession> sessions) {
        MainThreadExecutor.post(new Runnable() {
            @Override
            public void run() {
                for (RecentSessionListener listener : listeners) {
                    listener.onRecentSessionChanged(sessions);
                }
            }
        });
    }
}
