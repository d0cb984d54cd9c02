/*
 * Voice message built on FileMessage that adds a duration to the parent's serialized "file"
 * object. Constructors without a serial number pass 0, and the file, receiver and sender may all
 * be null.
 */
package cube.service.message.model;

import cube.core.Logger2;
import cube.service.message.MessageType;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Voice message entity.
 */
public class VoiceClipMessage extends FileMessage {

    private final static long serialVersionUID = 6256672920403489980L;

    /**
     * Voice duration.
     */
    private int duration;

    /**
     * Leaves the file, receiver and sender null with serial number 0, so they must be filled
     * later. The duration stays 0 until setDuration is called.
     */
    public VoiceClipMessage() {
        super(MessageType.VoiceClip, null, null, null, 0);
    }

    public VoiceClipMessage(long serialNumber) {
        super(MessageType.VoiceClip, null, null, null, serialNumber);
    }

    public VoiceClipMessage(File voice) {
        super(MessageType.VoiceClip, voice, null, null, 0);
    }

    public VoiceClipMessage(File voice, String receiverDomainName, String senderDomainName) {
        super(MessageType.VoiceClip, voice, new Receiver(receiverDomainName), new Sender(senderDomainName), 0);
    }

    public VoiceClipMessage(File voice, Receiver receiver, Sender sender, long serialNumber) {
        super(MessageType.VoiceClip, voice, receiver, sender, serialNumber);
    }

    /**
     * Set voice duration.
     *
     * @param duration
     */
    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getDuration() {
        return this.duration;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = super.toJSON();
        try {
            // Relies on the parent JSON having a "file" object. If it is missing, the error is
            // logged and the JSON is returned without a duration.
            JSONObject file = json.getJSONObject("file");
            file.put("duration", this.duration);
        } catch (JSONException e) {
            Logger2.logException(e);
        }

        return json;
    }
}
