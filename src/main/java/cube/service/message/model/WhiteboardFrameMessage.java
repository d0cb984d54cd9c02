/*
 * Single-frame whiteboard message that stores its whiteboard text as a .cwb archive file, tagged
 * MessageType.Whiteboard. encode writes the text to <millis>.wb in a fresh folder under the
 * whiteboard path. It then zips that folder to <millis>.cwb beside it and makes the archive the
 * message file. decode unzips the file back and reads the .wb text into the whiteboard field.
 */
package cube.service.message.model;

import cube.core.Logger2;
import cube.core.SpUtil;
import cube.core.ZipUtils;
import cube.service.message.MessageType;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipException;

public class WhiteboardFrameMessage extends WhiteboardMessage {
    private final static long serialVersionUID = -2956868338311954097L;
    public WhiteboardFrameMessage() {
        super(MessageType.Whiteboard, 0);
    }

    public WhiteboardFrameMessage(long serialNumber) {
        super(MessageType.Whiteboard, serialNumber);
    }
    /**
     * Builds the message from raw whiteboard text with no slides and page -1, then encodes at
     * once. The message therefore leaves the constructor with its archive file already set.
     */
    public WhiteboardFrameMessage(String whiteboard) {
        super(MessageType.Whiteboard, whiteboard, null, null, -1, null, 0);
        encode();
    }

    public WhiteboardFrameMessage(File file, String receiverDomainName, String senderDomainName) {
        super(MessageType.Whiteboard, file, new Receiver(receiverDomainName), new Sender(senderDomainName), 0);
    }

    public WhiteboardFrameMessage(File file, Receiver receiver, Sender sender, long serialNumber) {
        super(MessageType.Whiteboard, file, receiver, sender, serialNumber);
    }

    @Override
    protected WhiteboardFrameMessage encode() {
        // Without whiteboard text nothing is written and null is returned.
        if (getWhiteboard() != null) {
            String name = System.currentTimeMillis() + "";
            String dir = SpUtil.getWbPath();
            //时间戳名称的文件夹
            File tempDir = new File(dir + File.separator + name);
            tempDir.mkdirs();
            //时间戳.wb的文件
            File wbFile = new File(tempDir, name + ".wb");
            try {
                //生成wb文件
                ZipUtils.writeToFile(getWhiteboard(), wbFile);
            } catch (IOException e) {
                Logger2.logException(e);
            }

            File cwbFile = new File(dir + File.separator + name + ".cwb");
            try {
                if (!cwbFile.exists()) {
                    cwbFile.createNewFile();
                }
                // Write and zip errors are only logged. The archive path is still set as the
                // message file even if zipping failed.
                ZipUtils.zipFolder(tempDir.getAbsolutePath(), cwbFile.getAbsolutePath(), true);
            } catch (ZipException e) {
                Logger2.logErrorTagged("fldy", e.getMessage());
            } catch (IOException e) {
                Logger2.logErrorTagged("fldy", e.getMessage());
            }
            setFile(cwbFile);

            return this;
        }
        return null;
    }

    @Override
    public WhiteboardFrameMessage decode() {
        // With no file, returns this unchanged. On unzip or read errors, returns null.
        if (getFile() != null) {
            String path = getFile().getAbsolutePath();
            // Strips the extension to find the folder the archive is expected to unpack into. For
            // example, /wb/123.cwb gives /wb/123.
            String dir = path.substring(0, path.lastIndexOf("."));

            try {
                ZipUtils.unzip(getFile().getParentFile(), getFile());
                File tempD = new File(dir);
                File wb = null;
                // If several .wb files are present, the last one listed wins.
                for (File fi : tempD.listFiles()) {
                    if (fi.getName().endsWith(".wb")) {
                        wb = fi;
                    }
                }
                if (wb != null) {
                    setWhiteboard(ZipUtils.readToString(wb));
                }
            } catch (ZipException e) {
                Logger2.logErrorTagged("fldy", e.getMessage());
                return null;
            } catch (IOException e) {
                Logger2.logErrorTagged("fldy", e.getMessage());
                return null;
            }
            Logger2.logTagged("fldy", dir);
        }
        return this;
    }
}
