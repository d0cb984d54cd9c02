/*
 * Describes a file on a whiteboard, built either from a local File or from a JSON object with
 * origin, alias, account, size and urls keys. When JSON was parsed, toJSON returns that same text;
 * otherwise it builds a new object from the fields and the local file.
 */
package cube.service.whiteboard.model;

import cube.service.file.FileType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文件。
 */
public class WhiteboardFile {

    private String cubeId;

    private File originFile;

    private String fileName;

    private String aliasFileName;

    private long fileSize;

    private FileType type;

    private String accessUrl;

    private ArrayList<String> urlList;

    /**
     * Exact text of the parsed JSON. While it is set, toJSON ignores every other field.
     */
    private String json;

    public WhiteboardFile(File file) {
        this.originFile = file;
    }

    public WhiteboardFile(JSONObject json) {
        if (null != json) {
            this.json = json.toString();
            // The list is created before parsing starts, so it is non-null even if a JSONException
            // stops parsing partway; fields read before the failure keep their values.
            this.urlList = new ArrayList<>();

            try {
                this.fileName = json.has("origin") ? json.getString("origin") : null;
                this.aliasFileName = json.has("alias") ? json.getString("alias") : null;
                this.cubeId = json.has("account") ? json.getString("account") : null;
                // Without a size key the size stays 0.
                this.fileSize = json.has("size") ? json.getLong("size") : 0L;

                // A missing urls key gives an empty array. For example, urls ["a","b"] fills the
                // list with two entries.
                JSONArray jsonArray = json.has("urls") ? json.getJSONArray("urls") : new JSONArray();
                for (int i = 0; i < jsonArray.length(); ++i) {
                    this.urlList.add(jsonArray.getString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public String getCubeId() {
        return this.cubeId;
    }

    public File getOriginFile() {
        return this.originFile;
    }

    public String getFileName() {
        return this.fileName;
    }

    public long getFileSize() {
        return this.fileSize;
    }

    public String getAliasFileName() {
        return this.aliasFileName;
    }

    public FileType getType() {
        return this.type;
    }

    public List<String> getURLList() {
        return this.urlList;
    }

    /**
     * True only when the alias, the origin name and at least one URL are all present. An instance
     * built from a File has a null list, so it returns false.
     */
    public boolean isSharedFile() {
        return (null != this.aliasFileName && null != this.urlList && this.urlList.size() > 0 && null != this.fileName);
    }

    public String toJSON() {
        if (null != this.json) {
            return this.json;
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("account", this.cubeId);
            jsonObject.put("origin", this.fileName);
            jsonObject.put("alias", this.aliasFileName);
            jsonObject.put("url", this.accessUrl);
            // Size here is the local file's length, not the fileSize field.
            jsonObject.put("size", this.originFile.length());

            JSONArray jsonArray = new JSONArray();
            if (null != this.urlList) {
                for (String originalUrl : this.urlList) {
                    jsonArray.put(originalUrl);
                }
            }

            jsonObject.put("urls", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }
}
