package cube.service.live;

import cube.service.common.CubeCallback;

/**
 * 直播通道服务。
 * <p>
 * The current user's live (RTSP) channel is named after the user's cubeId, so a user has at most
 * one channel. Both calls go over HTTP and answer through the callback.
 */
public interface LiveChannelService {

    /**
     * 开启当前用户的直播通道。
     *
     * @param callback 成功时返回服务器给出的通道信息。
     */
    void openLiveChannel(CubeCallback<LiveChannel> callback);

    /**
     * 关闭当前用户的直播通道。
     *
     * @param callback 成功时返回服务器给出的通道信息。
     */
    void closeLiveChannel(CubeCallback<LiveChannel> callback);
}
