/*
 * Bundles other messages into one history message whose contents live either in the in-memory list
 * or in a JSON array file referenced by url. queryMessages resolves the list in order: the list
 * already held, then a cached file named after the serial number in the file resource path, then
 * the File that ei.a hands back for the url. Each array element is parsed with ae.a. addParsed
 * fills the shared list under the instance lock only while it is still empty, so the first
 * successful parse wins. toJSON sends either the url or the inline messages, while toString writes
 * both.
 */
package cube.service.message;

import android.text.TextUtils;

import cube.core.ae;
import cube.core.ei;
import cube.service.CubeCallback;
import cube.service.CubeError;
import cube.utils.CubePreferences;
import cube.utils.EmptyUtil;
import cube.utils.FileIOUtil;
import cube.utils.JSONUtil;
import cube.utils.log.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * History message entity.
 */
public class HistoryMessage extends MessageEntity {

    /**
     * When non-empty, toJSON sends this instead of the message list.
     */
    private String url;

    /**
     * Public and replaceable through the constructors and setMessages, so it may be null;
     * queryMessages puts an empty list in place of null before using it.
     */
    public List<MessageEntity> messages = new ArrayList<>();

    public HistoryMessage() {
        super(MessageType.History, 0);
    }

    public HistoryMessage(long currentTimeMillis) {
        super(MessageType.History, currentTimeMillis);
    }

    public HistoryMessage(List<MessageEntity> messages) {
        super(MessageType.History, 0);
        this.messages = messages;
    }

    public HistoryMessage(List<MessageEntity> messages, long sn) {
        super(MessageType.History, sn);
        this.messages = messages;
    }

    public HistoryMessage(List<MessageEntity> messages, String receiver, String sender) {
        super(MessageType.History, new Receiver(receiver), new Sender(sender), 0);
        this.messages = messages;
    }

    /**
     * Constructor.
     *
     * @param messages
     * @param receiver
     * @param sender
     * @param sn
     */
    public HistoryMessage(List<MessageEntity> messages, Receiver receiver, Sender sender, long sn) {
        super(MessageType.History, receiver, sender, sn);
        this.messages = messages;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setMessages(List<MessageEntity> messages) {
        this.messages = messages;
    }

    public void addMessage(MessageEntity message) {
        // Appends to whatever list is current, including one handed in by a caller.
        this.messages.add(message);
    }

    public void queryMessages(CubeCallback<List<MessageEntity>> callback) {

        // Checked again under the instance lock, which is the same lock addParsed uses.
        if (messages == null) {
            synchronized (this) {
                if (messages == null) {
                    this.messages = new ArrayList<>();
                }
            }
        }

        // A list that already has entries is returned as is, with no file read and no url fetch.
        if (!messages.isEmpty()) {
            callback.onSucceed(messages);
            return;
        }

        // The cache file is "<serial>.json" in the file resource directory; for example, serial
        // 1024 reads 1024.json.
        String msgs = FileIOUtil.readFile2String(new File(CubePreferences.getFileResourcePath(), this.getSerialNumber() + ".json"));

        if (TextUtils.isEmpty(msgs) || !JSONUtil.isJson(msgs)) {

            // With no usable cache and no url, the call succeeds with the empty list rather than
            // failing.
            if (TextUtils.isEmpty(url)) {
                callback.onSucceed(messages);
                return;
            }

            // Passes ei.a the same file name and directory as the cache read, and the File given
            // to onSucceed is read and parsed just like the cached one.
            ei.a(this.getSerialNumber() + ".json",
                    CubePreferences.getFileResourcePath(),
                    url,
                    new CubeCallback<File>() {
                        @Override
                        public void onSucceed(File file) {
                            String msgs = FileIOUtil.readFile2String(file);
                            if (TextUtils.isEmpty(msgs) || !JSONUtil.isJson(msgs)) {
                                // Both errors use code 0; the message tells an empty read apart
                                // from text that is not JSON.
                                if (TextUtils.isEmpty(msgs)) {
                                    callback.onFailed(new CubeError(0, "file is not exist."));
                                } else {
                                    callback.onFailed(new CubeError(0, "file is not json."));
                                }
                            } else {
                                try {
                                    JSONArray jsonArray = new JSONArray(msgs);
                                    List<MessageEntity> parsed = new ArrayList<>();
                                    MessageEntity temp;
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        // Null results are skipped. A non-object element throws
                                        // and fails the call, and no entry is added to the list.
                                        temp = ae.a(jsonArray.getJSONObject(i));
                                        if (temp != null) {
                                            parsed.add(temp);
                                        }
                                    }
                                    callback.onSucceed(addParsed(parsed));
                                } catch (JSONException e) {
                                    // Any JSON error fails the whole call, and entries parsed
                                    // before it are dropped.
                                    callback.onFailed(new CubeError(0, e.getMessage()));
                                }
                            }
                        }

                        @Override
                        public void onFailed(CubeError error) {
                            callback.onFailed(error);
                        }
                    }
            );
            return;
        }

        try {
            JSONArray jsonArray = new JSONArray(msgs);
            List<MessageEntity> parsed = new ArrayList<>();
            MessageEntity temp;
            // Same parse as in the download branch: null results from ae.a are skipped, and an
            // element that is not an object fails the call.
            for (int i = 0; i < jsonArray.length(); i++) {
                temp = ae.a(jsonArray.getJSONObject(i));
                if (temp != null) {
                    parsed.add(temp);
                }
            }
            callback.onSucceed(addParsed(parsed));
        } catch (JSONException e) {
            callback.onFailed(new CubeError(0, e.getMessage()));
        }

    }

    /**
     * Callers receive the shared list itself, not a copy. If another call filled the list first,
     * this parsed list is discarded.
     */
    private List<MessageEntity> addParsed(List<MessageEntity> parsed) {
        synchronized (this) {
            if (messages.isEmpty()) {
                messages.addAll(parsed);
            }
            return messages;
        }
    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = super.toJSON();
        try {

            // With a url, the "messages" key is left out entirely, even if the list holds entries.
            if (!TextUtils.isEmpty(url)) {
                json.put("url", url);
            } else {
                JSONArray array = new JSONArray();

                if (!EmptyUtil.isEmpty(messages)) {
                    for (int i = 0; i < messages.size(); i++) {
                        // Each message is embedded through its toString rather than its toJSON;
                        // for file messages this adds fields such as fileStatus and processed.
                        array.put(new JSONObject(messages.get(i).toString()));
                    }
                }
                json.put("messages", array);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public String toString() {
        try {
            JSONObject root = new JSONObject(super.toString());
            JSONArray array = new JSONArray();

            if (!EmptyUtil.isEmpty(messages)) {
                for (int i = 0; i < messages.size(); i++) {
                    array.put(new JSONObject(messages.get(i).toString()));
                }
            }

            // Unlike toJSON, both the url and the messages array are written, so this form keeps
            // any entries that have been loaded.
            if (!TextUtils.isEmpty(url)) {
                root.put("url", this.url);
            }

            root.put("messages", array);

            return root.toString();
        } catch (JSONException e) {
            LogUtil.e(e);
        }
        // Reached only after a JSONException, which has been logged.
        return null;
    }
}
