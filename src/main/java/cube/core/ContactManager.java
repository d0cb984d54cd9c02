/*
 * Keeps contact top-flag state in step with the server for registered CubeContactListeners. start2
 * registers this object with ConnectionManager under the contact service key and stop removes it,
 * so onMessage only receives actions while started. Top contacts are fetched over HTTP through
 * ApiFactory and handed back by callback, while setTop sends an update over the long connection.
 * Both the server-pushed update and its ack are turned into CubeContact objects and fanned out to
 * every listener through MainThreadExecutor.
 */
package cube.core;

import android.content.Context;
import android.support.annotation.NonNull;

import cube.data.api.ApiFactory;
import cube.data.model.common.DataCallback;
import cube.data.model.common.ResultData;
import cube.data.model.reponse.RecentContactData;
import cube.impl.license.CubeLicense;
import cube.service.common.CubeCallback;
import cube.service.common.model.CubeError;
import cube.service.common.model.CubeErrorCode;
import cube.service.contact.ContactService;
import cube.service.contact.CubeContactListener;
import cube.service.contact.model.CubeContact;
import cube.utils.GsonUtil;

import genie.api.TalkError;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * 联系人服务的实现类。
 *
 */

public class ContactManager implements ConnectionListener2, ResponseListener, ContactService {

    /**
     * Listener list without duplicates; it is read when a posted runnable runs, not when the event
     * arrives.
     */
    private List<CubeContactListener> listeners = new ArrayList<>();

    public ContactManager(Context context) {
        Logger2.info("ContactServiceImpl new");
    }

    @Override
    public void updateLicense(CubeLicense license) {

    }

    @Override
    public void start2() {
        // Uses the same key as stop, so the pair adds and removes one registration.
        ConnectionManager.getInstance().addConnectionListener(ProtocolConstants.contactService, this);
    }

    @Override
    public void stop() {
        ConnectionManager.getInstance().removeConnectionListener(ProtocolConstants.contactService, this);
    }

    @Override
    public void queryTopContacts(final CubeCallback<List<CubeContact>> callback) {
        Logger2.info("queryTopContacts=11=> master=" + SpUtil.getCubeId());
        // The request is keyed by the cubeId stored in SpUtil, and the result is read from the
        // response body.
        ApiFactory.getInstance().queryTopContacts(SpUtil.getCubeId(), new DataCallback<ResultData<RecentContactData>>() {

            @Override
            public void onResponse(@NonNull Call<ResultData<RecentContactData>> call,
                                   @NonNull Response<ResultData<RecentContactData>> response) {

                ResultData<RecentContactData> resultData = response.body();
                // A missing body, state or data ends the call here and the callback is not
                // invoked.
                if (resultData == null || resultData.state == null || resultData.data == null){
                    return;
                }
                // Only an OK state code leads to parsing; the recents array elements are then
                // converted one by one from JSON text into CubeContact.
                if (resultData.state.code == CubeErrorCode.OK.code) {
                    try {
                        // The data object is turned back into a JSONObject so that its recents
                        // array can be read. A missing key throws JSONException, which is
                        // reported through onFailed.
                        final JSONArray jsonArray = GsonUtil.toJSONObject(resultData.data).getJSONArray("recents");

                        // convert receives each element as a string and delegates to toContact,
                        // which parses it into a JSONObject before CubeContact.convertJson2Entity
                        // builds the contact.
                        List<CubeContact> recents = JsonArrayUtil.toList(jsonArray, new JsonArrayUtil.Converter() {

                            public CubeContact toContact(String jObj) throws JSONException {
                                return CubeContact.convertJson2Entity(new JSONObject(jObj));
                            }

                            @Override
                            public Object convert(String jObj) throws JSONException {
                                return toContact(jObj);
                            }
                        });
                        callback.onSucceed(recents);
                        Logger2.info("queryTopContacts==> onSucceed jsonObject=" + jsonArray);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.onFailed(new CubeError(0, e.getMessage()));
                    }
                }
            }

            @Override
            public void onFailure(Call<ResultData<RecentContactData>> call, Throwable t) {
                // Failures from the HTTP layer are reported with code 0 and the throwable's
                // message.
                callback.onFailed(new CubeError(0, t.getMessage()));
            }
        });
    }

    @Override
    public boolean setTop(String cubeId, boolean top) {
        // The contact is named by cubeId under "name" and the flag is encoded as 1 or 0, e.g.
        // setTop("u1", true) sends {"name":"u1","top":1}.
        JSONObject param = new JSONObject();
        try {
            param.put("name", cubeId);
            param.put("top", top ? 1 : 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Sent on the message service with the update-top action; the return value is what
        // ConnectionManager.send reports, while the server's answer arrives later as
        // update-top-ack.
        return ConnectionManager.getInstance().send(ProtocolConstants.messageService, ContactProtocol.updateTop, param);
    }

    @Override
    public void addContactListener(CubeContactListener listener) {
        // Duplicates are detected with equals, so adding the same listener twice still delivers
        // each event once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }


    @Override
    public void removeContactListener(CubeContactListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onMessage(String service, String action, JSONObject param, JSONObject data) {
        // Only update-top and update-top-ack are handled; any other action is ignored.
        switch (action) {
            case ContactProtocol.updateTop:
                processUpdateTop(param, data);
                break;
            case ContactProtocol.updateTopAck:
                processUpdateTopAck(param, data);
                break;
        }

    }

    private void processUpdateTopAck(JSONObject param, final JSONObject data) {
        try {
            // The ack's status is read from param.code. A missing code throws JSONException, which
            // is printed, and no listener is told; any code other than successCode (200) also
            // stops here.
            int code = param.getInt("code");
            Logger2.info("processUpdateTopAck ==>data=" + data);
            if (code != ProtocolConstants.successCode) {
                return;
            }
            // Conversion from data happens inside the posted runnable, after this handler has
            // returned.
            MainThreadExecutor.post(new Runnable() {
                @Override
                public void run() {
                    CubeContact cubeContact = CubeContact.convertJson2Entity(data);
                    for (CubeContactListener listener : listeners) {
                        listener.onContactTop(cubeContact);
                    }
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    private void processUpdateTop(JSONObject param, final JSONObject data) {
        Logger2.info("processUpdateTop ==>data=" + data);
        // Unlike the ack, the pushed update is converted before posting and is dispatched with no
        // status check.
        final CubeContact cubeContact = CubeContact.convertJson2Entity(data);
        MainThreadExecutor.post(new Runnable() {
            @Override
            public void run() {
                for (CubeContactListener listener : listeners) {
                    listener.onContactTop(cubeContact);
                }
            }
        });

    }

    /**
     * Notify, sync, disconnect and error callbacks do nothing for this service.
     */
    @Override
    public void onNotify(String name, String action, JSONObject param, JSONObject data) {

    }

    @Override
    public void onSync(String name, String action, JSONObject param, JSONObject data) {

    }

    @Override
    public void onDisconnected(List<String> servers) {

    }

    @Override
    public void onError(String type, TalkError error) {

    }
}
