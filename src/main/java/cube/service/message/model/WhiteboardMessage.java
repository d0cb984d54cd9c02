/*
 * Abstract base for whiteboard messages: a FileMessage that also holds whiteboard text, slide-deck
 * details and thumbnail data. Subclasses pack the text into a file with encode and read it back
 * with decode. The whiteboard field and the inherited file therefore stay in step only through
 * those calls. toJSON extends the parent's "file" object with slide data and a path.
 */
package cube.service.message.model;

import cube.service.message.MessageType;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class WhiteboardMessage extends FileMessage implements Cloneable {
    private final static long serialVersionUID = -733045948501192660L;
    private File thumb = null;
    private String thumbUrl = null;
    /**
     * Set by getThumbImage, and nothing in this class clears it.
     */
    private boolean isThumb = false;
    private String whiteboard;
    //ppt的每一页url地址集合
    private List<String> slideUrls;
    private String slideName;
    private int currentPage;
    private String firstPath;

    protected WhiteboardMessage(MessageType type, long serialNumber) {
        super(type, null, null, null, serialNumber);
    }

    protected WhiteboardMessage(MessageType type, File file, Receiver receiver, Sender sender, long serialNumber) {
        super(type, file, receiver, sender, serialNumber);
    }

    /**
     * Used for messages built from whiteboard text. The file, receiver and sender start null until
     * an encode or the setters fill them.
     */
    protected WhiteboardMessage(MessageType type, String whiteboard, String slideName, List<String> slideUrls, int currentPage, String path, long serialNumber) {
        super(type, null, null, null, serialNumber);
        this.slideUrls=slideUrls;
        this.slideName=slideName;
        this.currentPage=currentPage;
        this.firstPath=path;
        this.whiteboard=whiteboard;
    }

    public void setThumbFile(File thumb) {
        this.thumb = thumb;
    }

    public File getThumbFile() {
        return this.thumb;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    public List<String> getSlideUrls() {
        return slideUrls;
    }

    public void setSlideUrls(List<String> slideUrls) {
        this.slideUrls = slideUrls;
    }

    public String getSlideName() {
        return slideName;
    }

    public void setSlideName(String slideName) {
        this.slideName = slideName;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public String getFirstPath() {
        return firstPath;
    }

    public void setFirstPath(String firstPath) {
        this.firstPath = firstPath;
    }

    public String getWhiteboard() {
        return whiteboard;
    }

    public void setWhiteboard(String whiteboard) {
        this.whiteboard = whiteboard;
    }

    /**
     * Flags this instance itself as a thumb and returns it, not a copy, so the flag stays set on
     * the caller's message.
     */
    public WhiteboardMessage getThumbImage() {
        this.isThumb = true;
        return this;
    }

    protected abstract WhiteboardMessage encode() ;
    protected abstract WhiteboardMessage decode() ;

    @Override
    public JSONObject toJSON() {
        JSONObject json = super.toJSON();
        try {
            JSONObject file = json.getJSONObject("file");
            // The slide object is written only when there is at least one URL. Each URL becomes
            // its own object, so [a, b] yields urls [{url:a},{url:b}] beside the name and current
            // page.
            if(slideUrls!=null && slideUrls.size()>0){
                JSONObject slide = new JSONObject();
                JSONArray slideUrl = new JSONArray();
                for (int i = 0; i < slideUrls.size(); i++) {
                    JSONObject url = new JSONObject();
                    url.put("url",slideUrls.get(i));
                    slideUrl.put(url);
                }
                slide.put("name",slideName);
                slide.put("page",currentPage);
                slide.put("urls",slideUrl);
                file.put("slide",slide);
            }
           // Written on every call. When firstPath is null, org.json removes the key, so "path" is
           // then absent.
           file.put("path",firstPath);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
