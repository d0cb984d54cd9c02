/*
 * Instruction entity that stores named instructions as attributes, together with an expiry and a
 * serial number, and serializes them to JSON under instr, expires and sn. Only the no-argument
 * constructor assigns a generated serial number; the other constructors leave sn at 0, and expires
 * stays 0 until setExpires is called.
 */
package cube.service.instruction.model;

import cube.core.DeviceInfoProvider;
import cube.core.Logger2;
import cube.service.message.model.Entity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 指令类。
 */
public class Instruction extends Entity {

    /*** 指令过期时间。*/
    private long expires;

    /*** SN。*/
    private long sn;

    public Instruction() {
        this.sn = DeviceInfoProvider.generateSerialNumber();
    }

    public Instruction(JSONObject json) {
        if (null != json) {
            try {
                Iterator<String> iterator = ((null != json) ? json.keys() : new HashMap<String, JSONObject>().keySet().iterator());
                // Each top-level key must map to a JSON object, which is stored as its text; a
                // non-object value throws JSONException, which ends the loop but keeps the keys
                // already added.
                while (iterator.hasNext()) {
                    String key = iterator.next().toString();
                    addInstruction(key, json.getJSONObject(key).toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public Instruction(String instruction, Object data) {
        addAttribute(instruction, data);
    }

    /**
     * 配置一条命令。
     *
     * @param instruction
     * @param data
     */
    public void addInstruction(String instruction, Object data) {
        addAttribute(instruction, data);
    }

    /**
     * 移除命令。
     *
     * @param instruction
     */
    public void removeInstruction(String instruction) {
        removeAttribute(instruction);
    }

    /**
     * 获取指令内容。
     *
     * @param instruction
     * @return
     */
    public String getInstruction(String instruction) {
        return getAttributeAsString(instruction);
    }

    /**
     * 获取当前指令的过期时间。
     *
     * @return
     */
    public long getExpires() {
        return this.expires;
    }

    /**
     * 设置当前指令的过期时间。
     *
     * @param expires
     */
    public void setExpires(long expires) {
        this.expires = expires;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();

        try {
            JSONObject instructionsJson = new JSONObject();
            for (Map.Entry<String, Object> entry: this.getAttributes().entrySet()) {
                // Attribute values are put as they are, so text stored by the JSON constructor
                // comes out as a string: input a:{x:1} is emitted as instr a holding the string
                // {"x":1}, not a nested object.
                instructionsJson.put(entry.getKey(), entry.getValue());
            }
            json.put("instr", instructionsJson);
            json.put("expires", this.expires);
            json.put("sn", this.sn);
        } catch (JSONException e) {
            // On failure the partly built object is still returned.
            Logger2.logException(e);
        }

        return json;
    }
}
