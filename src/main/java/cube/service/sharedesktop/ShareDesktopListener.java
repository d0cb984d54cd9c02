package cube.service.sharedesktop;

import cube.service.common.model.CubeError;
import cube.service.sharedesktop.model.ShareDesktop;
import cube.service.user.model.User;

/**
 * Events for a share desktop session. Implementers must provide every method, including the four
 * deprecated remote desktop callbacks. Apply and invite events come as accept and reject pairs,
 * each naming both sides.
 */
public interface ShareDesktopListener {
    /**
     * 共享桌面创建成功。
     *
     * @param shareDesktop - sd 对象。
     * @param user         - 创建者。
     */
    public void onShareDesktopCreated(ShareDesktop shareDesktop, User user);

    /**
     * 共享桌面销毁成功。
     *
     * @param shareDesktop
     * @param master
     */
    public void onShareDesktopDestroyed(ShareDesktop shareDesktop, User master);

    /**
     * 申请共享操作成功。
     *
     * @param shareDesktop
     * @param user
     */
    public void onShareDesktopApplied(ShareDesktop shareDesktop, User user);

    /**
     * 申请协助操作成功。
     *
     * @param shareDesktop - sd 对象。
     * @param acceptor     - 同意方。
     * @param from         - 申请方
     */
    public void onShareDesktopAcceptApplied(ShareDesktop shareDesktop, User acceptor, User from);

    /**
     * 申请协助操作失败。
     *
     * @param shareDesktop - sd 对象。
     * @param rejector     - 拒绝方。
     * @param from         - 申请方
     */
    public void onShareDesktopRejectApplied(ShareDesktop shareDesktop, User rejector, User from);

    /**
     * 申请共享操作成功。
     *
     * @param shareDesktop
     * @param master
     * @param from
     */
    public void onShareDesktopApplyJoined(ShareDesktop shareDesktop, User master, User from);

    /**
     * 建立共享连接。
     *
     * @param shareDesktop
     * @param host
     * @param desktopId
     */
    public void onShareDesktopConnectShared(ShareDesktop shareDesktop, String host, String desktopId);

    /**
     * 退出共享桌面。
     *
     * @param shareDesktop
     * @param from
     */
    public void onShareDesktopQuited(ShareDesktop shareDesktop, User from);
    /**
     * 协助操作发起邀请成功。
     *
     * @param shareDesktop
     * @param user
     */
    public void onShareDesktopInvited(ShareDesktop shareDesktop, User user);

    /**
     * 邀请方同意接受协助。
     *
     * @param shareDesktop
     * @param accepter
     */
    public void onShareDesktopInviteJoined(ShareDesktop shareDesktop, User accepter, User sender);

    /**
     * 邀请方拒绝协助。
     *
     * @param shareDesktop
     */
    public void onShareDesktopRejectInvited(ShareDesktop shareDesktop, User rejecter, User sender);
    /**
     * 远端共享桌面操作失败。
     *
     * @param error
     */
    public void onShareDesktopFailed(CubeError error);

    /**
     * 远端的 SD 已建立共享。
     *
     * @param shareDesktop
     */
    @Deprecated
    public void onRemoteDesktopShared(ShareDesktop shareDesktop);

    /**
     * 远端的 SD 已中止共享。
     *
     * @param shareDesktop
     */
    @Deprecated
    public void onRemoteDesktopRevoked(ShareDesktop shareDesktop);

    /**
     * 正在建立远端连接。
     */
    @Deprecated
    public void onRemoteDesktopLoading();

    /**
     * 正在播放远端桌面。
     */
    @Deprecated
    public void onRemoteDesktopPlay();
}
