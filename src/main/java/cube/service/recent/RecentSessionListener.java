/*
 * Callbacks that report recent sessions in batches, passing a list for each add, delete or change.
 */
package cube.service.recent;

import cube.data.model.db.RecentSession;

import java.util.List;

public interface RecentSessionListener {
    public void onRecentSessionAdded(List<RecentSession> addSessions);
    public void onRecentSessionDeleted(List<RecentSession> deleteSessions);
    public void onRecentSessionChanged(List<RecentSession> sessions);
}
