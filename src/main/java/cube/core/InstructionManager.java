/*
 * Sends instructions to users, groups or devices over the long connection and relays instruction
 * traffic back to InstructionListeners. start2 registers under the instruction service key, after
 * which onMessage routes each ack or notify action to its handler; stop drops both the listeners
 * and that registration. Outgoing calls return nothing to the caller: results arrive later as
 * go-ack, feedback-ack or last-ack, and only failures of the first two reach listeners, through
 * notifyFailure. queryLastInstruction is the one request with a direct callback, held in
 * lastCallback until last-ack arrives.
 */
package cube.core;

import android.content.Context;

import cube.data.model.common.ResponseState;
import cube.data.model.reponse.InstructionData;
import cube.data.model.reponse.InstructionRequestedResultData;
import cube.impl.license.CubeLicense;
import cube.service.common.CubeCallback;
import cube.service.common.model.CubeError;
import cube.service.instruction.InstructionListener;
import cube.service.instruction.InstructionService;
import cube.service.instruction.model.Instruction;
import cube.service.instruction.model.InstructionFeedback;
import cube.service.instruction.model.InstructionRequestedResult;
import cube.service.user.model.User;
import cube.utils.GsonUtil;

import genie.api.TalkError;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 指令服务实现类。
 *
 */

public class InstructionManager implements ConnectionListener2, ResponseListener, InstructionService {

    private final static String logTag = "fldyinstruction";

    /**
     * Listener list that refuses null and duplicates; it is read both directly in handlers and
     * from posted runnables.
     */
    private List<InstructionListener> listeners = new ArrayList<>();
    /**
     * Only one pending query is tracked. A second queryLastInstruction before the ack replaces the
     * first callback, and the field is never cleared, so a later last-ack also reaches the most
     * recent callback.
     */
    private CubeCallback<Instruction> lastCallback;

    public InstructionManager(Context context) {
        Logger2.info(logTag, "InstructionService:new");
    }

    @Override
    public void updateLicense(CubeLicense license) {
    }

    @Override
    public void start2() {
        ConnectionManager.getInstance().addConnectionListener(ProtocolConstants.instructionService, this);
    }

    @Override
    public void stop() {
        // Listeners are cleared along with the registration, so after a later start2 they must be
        // added again.
        listeners.clear();
        ConnectionManager.getInstance().removeConnectionListener(ProtocolConstants.instructionService, this);
    }

    @Override
    public void addInstructionListener(InstructionListener listener) {
        if (null != listener) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    @Override
    public void removeInstructionListener(InstructionListener listener) {
        if (null != listener) {
            listeners.remove(listener);
        }
    }

    @Override
    public void sendInstructionToUsers(List<String> cubeIds, Instruction instruction) {
        JSONObject param = new JSONObject();
        try {
            // The request carries the serialized instruction, the target ids as a JSON array and a
            // reference set to the current time in milliseconds.
            JSONArray cubeIdsArr = new JSONArray(cubeIds);
            param.put("instruction", GsonUtil.toJSONObject(instruction));
            param.put("cubeIds", cubeIdsArr);
            param.put("reference", System.currentTimeMillis());
        } catch (JSONException e) {
            // A JSONException is only logged; the request is still sent with whatever fields were
            // put before it.
            Logger2.warn(logTag, e.getMessage());
        }
        ConnectionManager.getInstance().send(ProtocolConstants.instructionService, InstructionProtocol.go, param);
    }

    @Override
    public void sendInstructionToGroups(List<String> groupIds, Instruction instruction) {
        JSONObject param = new JSONObject();
        try {
            JSONArray groupIdsArr = new JSONArray(groupIds);
            param.put("instruction", GsonUtil.toJSONObject(instruction));
            param.put("groupIds", groupIdsArr);
            param.put("reference", System.currentTimeMillis());
        } catch (JSONException e) {
            Logger2.warn(logTag, e.getMessage());
        }
        ConnectionManager.getInstance().send(ProtocolConstants.instructionService, InstructionProtocol.go, param);
    }

    @Override
    public void sendInstructionToDevices(List<String> deviceIds, Instruction instruction) {
        JSONObject param = new JSONObject();
        try {
            param.put("instruction", GsonUtil.toJSONObject(instruction));
            // Unlike the user and group variants, deviceIds is put as the string GsonUtil.toJson
            // returns, not as a JSONArray.
            param.put("deviceIds", GsonUtil.toJson(deviceIds));
            param.put("reference", System.currentTimeMillis());
        } catch (JSONException e) {
            Logger2.warn(logTag, e.getMessage());
        }

        ConnectionManager.getInstance().send(ProtocolConstants.instructionService, InstructionProtocol.go, param);
    }

    @Override
    public void sendFeedback(InstructionFeedback instructionFeedback) {
        JSONObject param = new JSONObject();
        try {
            param.put("feedback", GsonUtil.toJSONObject(instructionFeedback));
            param.put("reference", System.currentTimeMillis());
        } catch (JSONException e) {
            // A failure building the payload is printed and the feedback is sent anyway.
            e.printStackTrace();
        }
        ConnectionManager.getInstance().send(ProtocolConstants.instructionService, InstructionProtocol.feedback, param);
    }

    @Override
    public void queryLastInstruction(CubeCallback<Instruction> callback) {
        // Stored before sending so that processLastAck can find the callback when last-ack
        // arrives; the request itself has an empty param.
        lastCallback = callback;
        JSONObject param = new JSONObject();
        ConnectionManager.getInstance().send(ProtocolConstants.instructionService, InstructionProtocol.last, param);
    }

    @Override
    public void onMessage(String service, String action, JSONObject param, JSONObject data) {
        // Five actions are routed; any other action, including the plain request names, is
        // ignored.
        switch (action) {
            case InstructionProtocol.goAck:
                processGoAck(param, data);
                break;
            case InstructionProtocol.goNotify:
                processGoNotify(param, data);
                break;
            case InstructionProtocol.feedbackAck:
                processFeedbackAck(param, data);
                break;
            case InstructionProtocol.feedbackNotify:
                processFeedbackNotify(param, data);
                break;
            case InstructionProtocol.lastAck:
                processLastAck(param, data);
                break;
        }
    }

    @Override
    public void onNotify(String service, String action, JSONObject param, JSONObject data) {

    }

    @Override
    public void onSync(String service, String action, JSONObject param, JSONObject data) {

    }

    @Override
    public void onDisconnected(List<String> serviceList) {
    }

    @Override
    public void onError(String type, TalkError error) {

    }

    /**
     * 查询最后指令。
     *
     * @param param
     * @param data
     */
    private void processLastAck(JSONObject param, JSONObject data) {

        // With no pending query the ack is dropped.
        if (null == lastCallback) {
            return;
        }
        ResponseState state = parseState(param);
        Logger2.info(logTag, "processLastAck:code" + state);

        // The callback is invoked only when data is present. A missing state then reports code -1,
        // a non-200 state reports its code and desc, and 200 delivers the instruction, or null
        // when data does not map to InstructionData.
        if (null != data) {
            Logger2.info(logTag, "processLastAck:" + data.toString());
            InstructionData instructionData = GsonUtil.toBean(data, InstructionData.class);
            if (null == state
                    || state.code != 200) {
                //失败
                if (null != state) {
                    lastCallback.onFailed(
                            new CubeError(state.code, state.desc));
                } else {
                    lastCallback.onFailed(new CubeError(-1, null));
                }
            } else {
                //成功
                if (null != instructionData) {
                    lastCallback.onSucceed(instructionData.instruction);
                } else {
                    lastCallback.onSucceed(null);
                }
            }
        }
    }

    /**
     * 处理执行指令反馈应答
     *
     * @param param
     * @param data
     */
    private void processFeedbackAck(JSONObject param, JSONObject data) {
        // Only a failed ack reaches listeners; a successful feedback ack is just logged.
        notifyFailure(param);
        Logger2.info(logTag, "processFeedbackAck:code" + param);
    }

    /**
     * 其他账号处理完执行指令通知
     *
     * @param param
     * @param data
     */
    private void processFeedbackNotify(JSONObject param, JSONObject data) {
        if (null != data) {
            InstructionRequestedResultData instructionRequestedResultData = GsonUtil
                    .toBean(data, InstructionRequestedResultData.class);
            // The state decides which list gets the responding user's devices: code 200 fills
            // succeedDevices, any other code fills failedDevices, and the other list is left
            // untouched.
            ResponseState state = parseState(param);

            // Only displayName and cubeId are copied into a fresh User for the listener.
            User user = new User();
            user.displayName = instructionRequestedResultData.getUser().getDisplayName();
            user.cubeId = instructionRequestedResultData.getUser().cubeId;

            InstructionRequestedResult instructionRequestedResult = new InstructionRequestedResult();
            if (state.code == 200) {
                instructionRequestedResult.succeedDevices = new ArrayList<>();
                instructionRequestedResult.succeedDevices.addAll(instructionRequestedResultData.getUser().getDevices());
            }
            if (state.code != 200) {
                //反馈失败
                instructionRequestedResult.failedDevices = new ArrayList<>();
                instructionRequestedResult.failedDevices.addAll(instructionRequestedResultData.getUser().getDevices());
            }


            if (!listeners.isEmpty() && null != instructionRequestedResultData) {
                // Listeners are called directly on the calling thread here, unlike notifyFailure,
                // which posts through MainThreadExecutor.
                for (int i = 0; i < listeners.size(); i++) {
                    listeners.get(i).onInstructionResponded(user,
                            instructionRequestedResult);
                }
            }

            Logger2.info(logTag, "processGoNotify:" + data.toString());
        }
    }

    /**
     * 给其他账号的其他端，发出执行指令
     *
     * @param param
     * @param data
     */
    private void processGoAck(JSONObject param, JSONObject data) {
        // A go-ack only tells listeners about failure; success is just logged.
        notifyFailure(param);
        Logger2.info(logTag, "processGoAck:code" + param);
    }

    /**
     * 处理接收到一个执行指令
     *
     * @param param
     * @param data
     */
    private void processGoNotify(JSONObject param, JSONObject data) {
        if (null != data) {
            // Each listener gets the sender and the instruction decoded from data. Nothing is sent
            // back here, so any feedback is up to the listener through sendFeedback.
            InstructionData instructionData = GsonUtil.toBean(data, InstructionData.class);
            if (!listeners.isEmpty() && null != instructionData) {
                for (int i = 0; i < listeners.size(); i++) {
                    listeners.get(i).onInstructionRequested(instructionData.user,
                            instructionData.instruction);
                }
            }
            Logger2.info(logTag, "processGoNotify:" + data.toString());
        }
    }

    /**
     * For a null param a new ResponseState is returned instead of decoding.
     */
    private ResponseState parseState(JSONObject param) {
        if (null != param) {
            return GsonUtil.toBean(param, ResponseState.class);
        } else {
            return new ResponseState();
        }
    }

    /**
     * 主动发出请求失败回调，以及失败日志打印
     */
    private void notifyFailure(JSONObject param) {

        // Decodes code and desc from param, and any code but 200 becomes a CubeError posted to
        // every listener. For example, {"code":403,"desc":"denied"} gives
        // onInstructionFailed(CubeError(403, "denied")), while 200 does nothing.
        ResponseState state = parseState(param);
        if (state.code != 200) {
            //失败
            final CubeError error = new CubeError(state.code, state.desc);
            if (!listeners.isEmpty()) {
                // The listener list is read when the runnable runs, so it reflects additions or
                // removals made after the failure arrived.
                MainThreadExecutor.post(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < listeners.size(); i++) {
                            listeners.get(i).onInstructionFailed(error);
                        }
                    }
                });
            }
        } else if (state.code == 200) {//成功
        }
    }
}
