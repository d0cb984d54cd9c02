package cube.core;

import android.content.Context;
import android.support.annotation.NonNull;

import cube.data.api.ApiFactory;
import cube.data.model.common.DataCallback;
import cube.data.model.common.ResponseState;
import cube.impl.license.CubeLicense;
import cube.service.common.CubeCallback;
import cube.service.common.model.CubeError;
import cube.service.live.LiveChannel;
import cube.service.live.LiveChannelService;
import cube.utils.GsonUtil;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * 直播通道服务实现类。
 * <p>
 * Opens and closes the current user's channel through the HTTP API (/live/channel/open and
 * /live/channel/close, named by cubeId). The reply follows the API's usual shape,
 * {"state":{"code","desc"},"data":{LiveChannel}}: success means HTTP 2xx and state code 200, and
 * the data, if any, becomes the LiveChannel handed to the callback. The callback runs on the
 * thread Retrofit delivers on.
 */
public class LiveChannelManager implements EngineModule, LiveChannelService {

    private static final String TAG = "LiveChannelService";

    public LiveChannelManager(Context context) {
        Logger2.debug(TAG, "LiveChannelService:new");
    }

    @Override
    public void start2() {
        // Nothing to register: the service has no signaling traffic, only HTTP calls.
        Logger2.debug(TAG, "LiveChannelService:start");
    }

    @Override
    public void stop() {
        Logger2.debug(TAG, "LiveChannelService:stop");
    }

    @Override
    public void updateLicense(CubeLicense license) {
        // The API host from the licence is applied by ApiManager, which every call goes through.
        Logger2.debug(TAG, "LiveChannelService:updateLicense, API host set by ApiManager");
    }

    @Override
    public void openLiveChannel(CubeCallback<LiveChannel> callback) {
        ApiFactory.getInstance().createLiveChannel(SpUtil.getCubeId(), new ReplyCallback("open", callback));
    }

    @Override
    public void closeLiveChannel(CubeCallback<LiveChannel> callback) {
        ApiFactory.getInstance().stopPublishLive(SpUtil.getCubeId(), new ReplyCallback("close", callback));
    }

    /**
     * Turns the raw reply of an open or close request into the caller's callback. Transport and
     * parse failures report code 0, an HTTP error its HTTP status, and a refused request the
     * state's code and desc.
     */
    private static class ReplyCallback implements DataCallback<ResponseBody> {

        private final String action;

        private final CubeCallback<LiveChannel> callback;

        ReplyCallback(String action, CubeCallback<LiveChannel> callback) {
            this.action = action;
            this.callback = callback;
        }

        @Override
        public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
            if (!response.isSuccessful()) {
                if (null != response.errorBody()) {
                    response.errorBody().close();
                }
                Logger2.warn(TAG, action + " live channel: HTTP " + response.code());
                callback.onFailed(new CubeError(response.code(), response.message()));
                return;
            }

            CubeError error;
            LiveChannel channel = null;
            try {
                JSONObject reply = new JSONObject(response.body().string());
                Logger2.debug(TAG, action + " live channel: " + reply);
                ResponseState state = GsonUtil.toBean(reply.getJSONObject("state"), ResponseState.class);
                if (state.code == 200) {
                    error = null;
                    if (reply.has("data")) {
                        channel = GsonUtil.toBean(reply.getJSONObject("data"), LiveChannel.class);
                    }
                } else {
                    error = new CubeError(state.code, state.desc);
                }
            } catch (Exception e) {
                Logger2.debug(e);
                error = new CubeError(0, "数据异常");
            }

            if (null == error) {
                callback.onSucceed(channel);
            } else {
                callback.onFailed(error);
            }
        }

        @Override
        public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
            Logger2.debug(t);
            callback.onFailed(new CubeError(0, t.getMessage()));
        }
    }
}
