package cube.service.sharedesktop;

import cube.service.sharedesktop.model.ShareDesktop;
import cube.service.user.model.User;

/**
 * Adds the Other variants of the ShareDesktopListener events; each doc note says whether it goes
 * to all members or a buddy. Implementers must still supply every base callback too.
 */
public interface ShareDesktopExtListener extends ShareDesktopListener{
    /**
     * 共享桌面创建成功。(to all member)
     *
     * @param shareDesktop - sd 对象。
     * @param user         - 创建者。
     */
    public void onShareDesktopCreatedOther(ShareDesktop shareDesktop, User user);

    /**
     * 共享桌面销毁成功。
     *
     * @param shareDesktop
     * @param master
     */
    public void onShareDesktopDestroyedOther(ShareDesktop shareDesktop, User master);

    /**
     * 申请协助操作成功。
     *
     * @param shareDesktop - sd 对象。
     * @param acceptor     - 同意方。
     * @param from         - 申请方
     */
    public void onShareDesktopAcceptAppliedOther(ShareDesktop shareDesktop, User acceptor, User from);

    /**
     * 申请协助操作失败。
     *
     * @param shareDesktop - sd 对象。
     * @param rejector     - 拒绝方。
     * @param from         - 申请方
     */
    public void onShareDesktopRejectAppliedOther(ShareDesktop shareDesktop, User rejector, User from);

    /**
     * 申请共享操作成功。(buddy)
     *
     * @param shareDesktop
     * @param master
     * @param from
     */
    public void onShareDesktopApplyJoinedOther(ShareDesktop shareDesktop, User master, User from);

    /**
     * 退出共享桌面。(to all member)
     *
     * @param shareDesktop
     * @param from
     */
    public void onShareDesktopQuitedOther(ShareDesktop shareDesktop, User from);

    /**
     * 协助操作发起邀请成功。(buddy)
     *
     * @param shareDesktop
     * @param sender
     */
    public void onShareDesktopInvitedOther(ShareDesktop shareDesktop, User sender);

    /**
     * 邀请方同意接受协助。(to all member)
     *
     * @param shareDesktop
     * @param accepter
     */
    public void onShareDesktopInviteJoinedOther(ShareDesktop shareDesktop, User accepter, User sender);

    /**
     * 邀请方拒绝协助。(to all member)
     *
     * @param shareDesktop
     */
    public void onShareDesktopRejectInvitedOther(ShareDesktop shareDesktop, User rejecter, User sender);
}
