package cube.service.message.model;

import cube.core.Logger2;
import cube.core.SpUtil;
import cube.core.ZipUtils;
import cube.service.message.MessageType;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.zip.ZipException;

import org.json.JSONException;
import org.json.JSONObject;

public class WhiteboardClipMessage extends WhiteboardMessage {

    private final static long serialVersionUID = -2956868338311954097L;

    private int duration = 0;
    //文件路径集合
    private List<File> slideFiles;

    private File audio;

    public WhiteboardClipMessage() {
        super(MessageType.WhiteboardClip, 0);
    }

    public WhiteboardClipMessage(long serialNumber) {
        super(MessageType.WhiteboardClip, serialNumber);
    }

    /**
     * The audio goes to the parent as the file and is kept as the audio that encode packs.
     */
    public WhiteboardClipMessage(File audio, String receiverDomainName, String senderDomainName) {
        super(MessageType.WhiteboardClip, audio, new Receiver(receiverDomainName), new Sender(senderDomainName), 0L);
        this.audio = audio;
    }

    public WhiteboardClipMessage(File audio, Receiver receiver, Sender sender, long serialNumber) {
        super(MessageType.WhiteboardClip, audio, receiver, sender, serialNumber);
        this.audio = audio;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public List<File> getSlideFiles() {
        return slideFiles;
    }

    public File getAudio() {
        return audio;
    }

    public void setAudio(File audio) {
        this.audio = audio;
    }

    /**
     * Packs the whiteboard and the audio into a .cwb archive. A folder named by the current millis
     * is made under the cache path. <millis>.wb is written into it and the audio is moved in. The
     * folder is zipped to <millis>.cwb beside it, and that archive becomes the message file.
     * Errors are printed and packing carries on. Audio must be set, or audio.getName() throws; the
     * audio constructors set it.
     */
    @Override
    public WhiteboardClipMessage encode() {
        String name = System.currentTimeMillis()+"";
        String cacheFilePath = SpUtil.getFileYunPath();
        //时间戳名称的文件夹
        File tempDir = new File(cacheFilePath + File.separator+name);
        tempDir.mkdirs();
        //时间戳.wb的文件
        File wbFile = new File(tempDir, name + ".wb");
        try {
            //生成wb文件
            ZipUtils.writeToFile(getWhiteboard(), wbFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
        //音频文件移动到时间戳文件夹下
        File afile = new File(tempDir, audio.getName());
        // The audio file is moved, not copied, so after a successful rename it is gone from its
        // old path.
        audio.renameTo(afile);
        File cwbFile = new File(cacheFilePath + File.separator + name + ".cwb");
        try {
            if (!cwbFile.exists()){
                cwbFile.createNewFile();
            }
            ZipUtils.zipFolder(tempDir.getAbsolutePath(), cwbFile.getAbsolutePath(), true);
        } catch (ZipException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        setFile(cwbFile);
        return this;
    }

    @Override
    public WhiteboardClipMessage decode() {
        return null;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = super.toJSON();
        try {
            JSONObject file = json.getJSONObject("file");
            file.put("duration", this.duration);
        } catch (JSONException e) {
            Logger2.logException(e);
        }
        return json;
    }
}
