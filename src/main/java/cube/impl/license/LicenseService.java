/*
 * Holds one process-wide license state: it reads the cached license bytes and parses them into
 * CubeLicense, then records in licensed whether that parse worked. New license text arrives in
 * three ways: a server poll in checkLicenseUpdate, a direct updateLicense call, or a pushed
 * "license-notify" or "update-license-notify" message once registerConnectionListener has run. All
 * three go through saveLicense, which writes the file and then calls loadLicense again. Registered
 * ServiceListeners get onLicenseUpdated or onError after each outcome. isUpdateRequired,
 * isLicenseValid and checkLicenseUpdate read config and license, so loadLicense or setConfig must
 * run before them.
 */
package cube.impl.license;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;

import cube.core.ConnectionListener2;
import cube.core.ConnectionManager;
import cube.core.ServiceListener;
import cube.core.LicenseStorage;
import cube.core.SpUtil;
import cube.core.TaskExecutor;
import cube.core.TimeUtil;
import cube.core.Logger2;
import cube.data.api.ApiFactory;
import cube.data.model.common.DataCallback;
import cube.data.model.reponse.LicenseData;
import cube.data.model.reponse.LicenseNotifyData;
import cube.service.CubeEngine;
import cube.service.common.model.CubeConfig;
import cube.service.common.model.CubeError;
import cube.service.common.model.CubeErrorCode;
import cube.utils.GsonUtil;

import genie.api.TalkError;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.HttpException;
import retrofit2.Response;

/**
 * License service is responsible for loading and managing the license.
 */
public class LicenseService implements ConnectionListener2 {

    // 上下文
    private Context context = null;

    // cube配置
    private CubeConfig config = null;

    // 使用的是毫秒值
    private final static long TIME_TOLERANCE_MS = 1000 * 60 * 6;

    /**
     * A plain ArrayList with no locking. Callbacks walk it by index, so adding or removing
     * listeners from another thread during a notification is not coordinated.
     */
    @VisibleForTesting
    public ArrayList<ServiceListener> listeners = new ArrayList<>();

    /**
     * Reset to false at the start of every load and save. It becomes true only when the stored
     * bytes parse as JSON.
     */
    private boolean licensed = false;

    /**
     * Stays null until the first successful parse. A later failed load does not clear it, so it
     * can still hold the previous license while licensed is false.
     */
    private CubeLicense license;

    public CubeLicense getLicense2() {
        return license;
    }

    /**
     * Uses the holder idiom: INSTANCE is created when LicenseHolder is first initialised, and the
     * JVM's class-initialisation locking makes that happen exactly once.
     */
    public static LicenseService getInstance() {
        return LicenseHolder.INSTANCE;
    }

    private LicenseService() {
        Logger2.debug("CubeLicense:new");
    }

    static class LicenseHolder {
        private LicenseHolder() {
        }

        private static final LicenseService INSTANCE = new LicenseService();
    }

    /**
     * You need to call this method to register to listen for messages from SDK.
     */
    public void registerConnectionListener() {
        // Registers this object as a ConnectionListener2 under the name "LicenseService".
        // unregisterConnectionListener passes the same name, so the two strings must stay in step.
        ConnectionManager.getInstance().addConnectionListener("LicenseService", this);
    }

    /**
     * You need to call this method to unregister from listening to messages from the SDK
     * <br>
     * Use this method when you no longer need to listen for SDK events
     */
    public void unregisterConnectionListener() {
        ConnectionManager.getInstance().removeConnectionListener("LicenseService", this);
    }

    /**
     * Add Service Listener
     *
     * @param listener -service listener
     */
    public void addLicenseListener(ServiceListener listener) {
        // Null listeners and listeners already in the list are skipped, so each one is notified at
        // most once per event.
        if (null != listener) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    /**
     * remove service listener
     */
    public void removeLicenseListener(ServiceListener listener) {
        if (null != listener) {
            listeners.remove(listener);
        }
    }

    /**
     * check license is loaded or not
     */
    public boolean isLicensed() {
        return licensed;
    }

    /**
     * SDK Configuration.
     */
    public void setConfig(CubeConfig config) {
        this.config = config;
    }

    /**
     * licensed is cleared first so that a write or parse failure leaves it false. The file is
     * written with the platform default charset, which is the same charset loadLicense uses to
     * decode. The reload uses CubeEngine's context and config, not the fields held here.
     */
    private void saveLicense(String license) {
        Logger2.debug("saveLicense");
        licensed = false;
        File file = SpUtil.getLicenseFile();
        writeFile(license.getBytes(), file);
        loadLicense(CubeEngine.getInstance().getContext(), CubeEngine.getInstance().getCubeConfig());
    }

    /**
     * Load a local cached Cube license.
     */
    public void loadLicense(Context context, CubeConfig config) {
        licensed = false;
        this.context = context;
        this.config = config;
        // Null means no license is stored. Bytes that are not JSON leave licensed false and keep
        // the previous license object.
        byte[] license = LicenseStorage.readLicense(context);
        if (license != null) {
            String licenseString = new String(license);
            Logger2.debug("license loaded, length: " + licenseString.length());
            if (GsonUtil.isJson(licenseString)) {
                this.license = GsonUtil.toBean(licenseString, CubeLicense.class);
                licensed = true;
            }
        } else {
            licensed = false;
        }
    }

    /**
     * write local license file when found server has updated the license.
     */
    private static void writeFile(byte[] license, File file) {
        // Errors from opening or writing the file are only logged. saveLicense then reloads
        // whatever the file currently holds.
        try {
            FileOutputStream out = new FileOutputStream(file);
            out.write(license);
            out.flush();
            out.close();
        } catch (FileNotFoundException e) {
            Logger2.debug(e);
        } catch (IOException e) {
            Logger2.debug(e);
        }
    }

    /**
     * A new CubeError is built for each listener, so listeners do not share an error object.
     */
    private void notifyError(int code, String desc) {
        if (!listeners.isEmpty()) {
            for (ServiceListener listener : listeners) {
                CubeError error = new CubeError(code, desc);
                listener.onError(error);
            }
        }
    }

    /**
     * Check whether the license has been updated.
     */
    synchronized public void checkLicenseUpdate(@NonNull String cubeId) {
        // 获得请求参数的内容
        String host_key = SpUtil.getLicenseServer();
        final String version = "3.0";
        // Values from config take priority, and the already-loaded license is the fallback. If
        // config has no appId, a license must already be loaded.
        String appId = config != null && config.getAppId() != null ? config.getAppId() : license.getAppId();
        String appKey = config != null && config.getAppKey() != null ? config.getAppKey() : license.getAppKey();
        // When no update time is stored, "0" is sent. Otherwise the license's own UpdateTime is
        // sent: a stored stamp of 1700 and a license UpdateTime of 1650 send "1650".
        long update_time = SpUtil.getLicenseUpdateTime() == 0 ? 0 : license.getUpdateTime();
        // A license server set in config replaces the stored address and is saved for later calls
        // that have no config override.
        if (config != null && !TextUtils.isEmpty(config.getLicenseServer())) {
            host_key = config.getLicenseServer();
            SpUtil.setLicenseServer(host_key);
        }
        final String url = host_key;
        Logger2.debug("更新License的url为:" + url);

        ApiFactory.getInstance().getLicense(appId, appKey, version, String.valueOf(update_time), cubeId, url,
                new DataCallback<LicenseData>() {
                    @Override
                    public void onResponse(@NonNull Call<LicenseData> call, @NonNull Response<LicenseData> response) {
                        LicenseData licenseData = response.body();
                        if (licenseData == null) {
                            return;
                        }
                        // A code of 200 with state 200 or 201 means new license text was returned.
                        // Listeners get the parsed license only if the reload in saveLicense set
                        // licensed, but the update time is stamped either way.
                        if (licenseData.code == 200) {
                            if (licenseData.state == 200 || licenseData.state == 201) {
                                String license = licenseData.data.license;
                                if (license != null) {
                                    saveLicense(license);
                                    SpUtil.setLicenseUpdateTime(TimeUtil.getCurrentTime());
                                    if (isLicensed()) {
                                        if (listeners.size() > 0) {
                                            for (int i = 0; i < listeners.size(); i++) {
                                                listeners.get(i).onLicenseUpdated(LicenseService.this.license);
                                            }
                                        }
                                    }
                                } else {
                                    Logger2.error("checkLicenseUpdate===>: license:null");
                                }
                            } else {//服务器返回正常，但状态不是200或者201
                                // Any other state with code 200 is treated as "no new license". If
                                // the current one is still valid, the time is stamped and
                                // listeners get onLicenseUpdated(null). If not, the state value
                                // itself becomes the error code.
                                if (isLicenseValid()) {
                                    SpUtil.setLicenseUpdateTime(TimeUtil.getCurrentTime());
                                    if (listeners.size() > 0) {
                                        for (int i = 0; i < listeners.size(); i++) {
                                            listeners.get(i).onLicenseUpdated(null);
                                        }
                                    }
                                } else {
                                    notifyError(licenseData.state, "state error");
                                    Logger2.error("checkLicenseUpdate state===>:license:null");
                                }
                            }
                        } else { //服务器返回错误
                            Logger2.error("license error:" + licenseData);
                            notifyError(licenseData.code, licenseData.desc);
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<LicenseData> call, @NonNull Throwable t) {
                        // A network failure is not reported as an error while the current license
                        // is valid. Listeners get onLicenseUpdated(null) and the poll counts as
                        // done, which resets the 6-minute window in isUpdateRequired.
                        if (isLicenseValid()) {
                            SpUtil.setLicenseUpdateTime(TimeUtil.getCurrentTime());
                            if (listeners.size() > 0) {
                                for (int i = 0; i < listeners.size(); i++) {
                                    listeners.get(i).onLicenseUpdated(null);
                                }
                            }
                        } else if (t instanceof HttpException) {
                            HttpException httpException = (HttpException) t;
                            if (listeners.size() > 0) {
                                // HTTP 500 maps to LicenseServerError and any other HTTP status
                                // maps to LicenseUpdateError. Other throwables are reported with
                                // code 0 and their message.
                                notifyError((httpException).code() == 500 ? CubeErrorCode.LicenseServerError.code : CubeErrorCode.LicenseUpdateError.code,
                                        (httpException).code() == 500 ? "LicenseServerError" : "LicenseUpdateError");
                            }
                        } else {
                            notifyError(0, t.getMessage());
                        }
                    }
                });

    }

    /**
     * 更新字符串形式的 License 。
     */
    public void updateLicense(String license) {
        Logger2.debug("updateLicense");
        saveLicense(license);
        // isLicenseValid needs a stored update time that is not zero and that is checked before
        // the stamp on the next line is written. Where no stamp was ever recorded, this call
        // reports error 0 even after a good save.
        if (isLicenseValid()) {
            SpUtil.setLicenseUpdateTime(TimeUtil.getCurrentTime());
            if (listeners.size() > 0) {
                for (int i = 0; i < listeners.size(); i++) {
                    listeners.get(i).onLicenseUpdated(LicenseService.getInstance().getLicense2());
                }
            }
        } else {
            notifyError(0, "license action error");
            Logger2.error("LicenseUpdate state===>:license:null");
        }
    }

    /**
     * check license is expired or not.
     */
    public boolean isExpired() {
        // The offset fetch is handed to TaskExecutor, so a value it stores affects the comparison
        // below only if it finishes first. Without it, earlier syncs decide the offset.
        syncTimeOffset();
        // When no license is loaded, this returns false, so a missing license is not reported as
        // expired.
        if (isLicensed()) {
            // For example, with beginDate 1000, endDate 2000 and a current time of 2500, the
            // second test is true and the license counts as expired. A current time of exactly
            // 2000 is still accepted.
            if (TimeUtil.getCurrentTime() < license.getBeginDate() || TimeUtil.getCurrentTime() > license.getEndDate()) {
                Logger2.error("过期证书");
                return true;
            }
        }
        return false;
    }

    /**
     * 判断是否需要更新 License 。
     */
    public boolean isUpdateRequired() {
        // config must be set before this call, because it is read here without a null check.
        if (!config.isUpdateLicense()) {
            return false;
        }
        // TIME_TOLERANCE_MS is 1000*60*6 = 360000 ms, which is 6 minutes. With a stamp of 0 the
        // difference is the whole current time, so this is true as well.
        boolean timeOut = TimeUtil.getCurrentTime() - SpUtil.getLicenseUpdateTime() > TIME_TOLERANCE_MS ? true : false;
        boolean appChanged = false;
        if (null != license && null != license.getAppId()) {
            // The app counts as changed only when both appIds are present and differ. A missing
            // appId on either side counts as unchanged.
            appChanged = (null == config || null == config.getAppId() || license.getAppId().equals(config.getAppId())) ? false : true;
        }
        // Any one of these is enough: no parsed license, a stale stamp, no stamp at all, or a
        // different appId in config.
        return !licensed || timeOut || SpUtil.getLicenseUpdateTime() == 0 || appChanged;
    }

    /**
     * check license is valid or not
     */
    public boolean isLicenseValid() {
        // The && chain stops at the first false. licensed being false keeps license from being
        // dereferenced, but config must not be null.
        return isLicensed()
                && SpUtil.getLicenseUpdateTime() != 0
                && null != license.getAppId()
                && null != config.getAppId()
                && license.getAppId().equals(config.getAppId());
    }

    /**
     * calculating time offset
     */
    synchronized public void syncTimeOffset() {
        TaskExecutor.execute2(new Runnable() {
            @Override
            public void run() {
                // Only a positive server time is used. The offset stored is server time minus
                // local time: a server time of 10000 against a local time of 9000 stores 1000.
                long time = TimeUtil.fetchServerTime();
                if (time > 0) {
                    long curTime = System.currentTimeMillis();
                    long offsetTime = time - curTime;
                    Logger2.debug("offsetTime:" + offsetTime + " time:" + time);
                    SpUtil.setOffsetTime(offsetTime);
                }
            }
        });
    }

    @Override
    public void onMessage(String connectorName, String from, JSONObject user, JSONObject payload) {
        // Both notification names share one branch, and any other source falls through with no
        // action.
        switch (from) {
            case "license-notify":
            case "update-license-notify":
                licensed = false;
                Logger2.debug("LICENSE_NOTIFY");
                LicenseNotifyData licenseNotifyData = GsonUtil.toBean(payload, LicenseNotifyData.class);
                // Unlike checkLicenseUpdate, this path neither stamps the update time nor checks
                // the appId before telling listeners.
                saveLicense(licenseNotifyData.getLicense());
                // licensed was cleared above and saveLicense clears it again, so it is true here
                // only if the pushed text reloaded as JSON.
                if (licensed && listeners.size() > 0) {
                    for (int i = 0; i < listeners.size(); i++) {
                        listeners.get(i).onLicenseUpdated(LicenseService.getInstance().getLicense2());
                    }
                }
                break;
        }
    }

    /**
     * Notify, sync, disconnect and error events from the connection have no effect on the license
     * state.
     */
    @Override
    public void onNotify(String connectorName, String from, JSONObject user, JSONObject payload) {

    }

    @Override
    public void onSync(String ticket, String statusCode, JSONObject user, JSONObject payload) {

    }

    @Override
    public void onDisconnected(List<String> tickets) {

    }

    @Override
    public void onError(String ticket, TalkError error) {

    }

}
