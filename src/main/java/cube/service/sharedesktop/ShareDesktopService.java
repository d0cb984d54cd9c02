/*
 * Contract for share-desktop sessions: listener registration, joining directly or by application,
 * handling applications and invitations, inviting members, quitting, querying, syncing and getting
 * the remote View.
 */
package cube.service.sharedesktop;

import android.view.View;

import cube.data.model.reponse.QueryShareDeskeTopData;
import cube.service.common.CubeCallback;
import cube.service.sharedesktop.model.ShareDesktop;

import java.util.List;

public interface ShareDesktopService {
    public void addShareDesktopListener(ShareDesktopListener listener);

    public void removeShareDesktopListener(ShareDesktopListener listener);

    public void join(String shareDesktopId);

    public void applyJoin(String shareDesktopId);

    /**
     * The applicant is named from here but to in rejectApply.
     */
    public void acceptApply(String shareDesktopId, String from);

    public void rejectApply(String shareDesktopId, String to);

    public void invite(String shareDesktopId, List<String> members);

    /**
     * Both invite responses identify the inviter by the from argument.
     */
    public void acceptInvite(String shareDesktopId, String from);

    public void rejectInvite(String shareDesktopId, String from);

    public void quit(String shareDesktopId);

    /**
     * Queries by a list of numeric domains, and the result arrives only through the callback, not
     * as a return value.
     */
    public void queryShareDesktop(List<Long> domains, CubeCallback<QueryShareDeskeTopData> cubeCallback);

    public void syncShareDesktop(CubeCallback<List<ShareDesktop>> callback);

    public View getRemoteView();

    /**
     * Kept but deprecated; only getRemoteView is current.
     */
    @Deprecated
    public View getLocalView();
}
