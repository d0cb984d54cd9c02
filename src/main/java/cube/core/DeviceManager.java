/*
 * Registers this device with an HTTP API and reports the outcome to DeviceListeners. register
 * reads the app id, app key and device info from CubeEngine, builds the register URL and hands the
 * request to ApiFactory. The response callback then calls onRegister on every listener on success,
 * or routes any failure through notifyFailure as a CubeError. The service takes no part in the
 * long connection, so start2 does nothing and stop only drops the listeners.
 */
package cube.core;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import cube.data.api.ApiFactory;
import cube.data.model.common.DataCallback;
import cube.data.model.common.ResponseState;
import cube.data.model.common.ResultData;
import cube.impl.license.CubeLicense;
import cube.service.CubeEngine;
import cube.service.common.model.CubeConfig;
import cube.service.common.model.CubeError;
import cube.service.common.model.CubeErrorCode;
import cube.service.common.model.DeviceInfo;
import cube.service.device.DeviceListener;
import cube.service.device.DeviceService;
import cube.service.device.model.RegisterDevice;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class DeviceManager implements ResponseListener, DeviceService {

    private final static String logTag = "DeviceService";

    /**
     * Each listener is added once; stop clears the list, so listeners must be added again after a
     * restart.
     */
    private List<DeviceListener> listeners = new ArrayList<>();
    public static final String registerPath = "/device/register";

    public DeviceManager(Context context) {
        Logger2.info(logTag, "DeviceService:new");
    }

    @Override
    public void updateLicense(CubeLicense license) {

    }

    @Override
    public void start2() {
    }

    @Override
    public void stop() {
        listeners.clear();
    }

   @Override
   public void addDeviceListener(DeviceListener listener) {
       if (listeners == null) {
           return;
       }
       if (!listeners.contains(listener)) {
           listeners.add(listener);
        }
   }

   @Override
   public void removeDeviceListener(DeviceListener listener) {
       if (listeners == null) {
           return;
       }
       listeners.remove(listener);
   }

   @Override
   public void register(String apiBaseUrl) {
       CubeConfig cubeConfig = CubeEngine.getInstance().getCubeConfig();
       DeviceInfo deviceInfo = CubeEngine.getInstance().getDeviceInfo();
       String appId = cubeConfig.getAppId();
       String appKey = cubeConfig.getAppKey();
       String path;
       // A null or empty base falls back to a built-in host; otherwise the path is the base plus
       // registerPath, e.g. base "X" gives "X/device/register".
       if (TextUtils.isEmpty(apiBaseUrl)) {
           path = "https://user-api.example" + registerPath;
       } else {
           path = apiBaseUrl + registerPath;
       }

       ApiFactory.getInstance().deviceRegister(appId, appKey, deviceInfo, path, new DataCallback<ResultData<RegisterDevice>>() {
           @Override
           public void onResponse(@NonNull Call<ResultData<RegisterDevice>> call,
                                  @NonNull Response<ResultData<RegisterDevice>> response) {
               try {
                   ResultData<RegisterDevice> resultData = response.body();
                   ResponseState responseState = resultData.state;
                   RegisterDevice registerDevice = resultData.data;

                   // Code 200 means registered. The device-exists code is reported with its fixed
                   // message, and any other code carries the server's code and desc.
                   if (responseState.code == 200) {
                       if (listeners == null || listeners.isEmpty()) {
                           return;
                       }
                       // Iterates over a copy so a listener that adds or removes listeners during
                       // its callback does not break the loop; a listener that throws is logged
                       // and the rest still run.
                       for (DeviceListener listener : new ArrayList<>(listeners)) {
                           try {
                               listener.onRegister(registerDevice.deviceInfo, registerDevice.deviceUser);
                           } catch (Exception e) {
                               Logger2.error(logTag, e);
                           }

                       }
                   } else if (responseState.code == CubeErrorCode.DeviceExist.code) {
                       notifyFailure(new CubeError(CubeErrorCode.DeviceExist.code, CubeErrorCode.DeviceExist.message));
                   } else {
                       notifyFailure(new CubeError(responseState.code, responseState.desc));
                   }
               } catch (Exception e) {
                   Logger2.error(logTag, e);
                   notifyFailure(new CubeError(0, "数据异常"));
               }
           }

           @Override
           public void onFailure(@NonNull Call<ResultData<RegisterDevice>> call, @NonNull Throwable t) {
               Logger2.error(logTag, t);
               notifyFailure(new CubeError(0, t.getMessage()));
           }
       });
   }

    private void notifyFailure(CubeError cubeError) {
        if (listeners == null || listeners.isEmpty()) {
            return;
        }
        // The copy guards the loop against list changes made from inside onDeviceFailed.
        for (DeviceListener listener : new ArrayList<>(listeners)) {
            listener.onDeviceFailed(cubeError);
        }
    }

}
