package cube.utils.dutil.upload;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Collects the parts of a multipart/form-data upload. Fields keep the order they were added in.
 */
public class FormUploadBuilder {

    private String url;

    private final Map<String, String> params = new LinkedHashMap<>();

    private String fileKey;

    private String fileName;

    private File file;

    public FormUploadBuilder url(String url) {
        this.url = url;
        return this;
    }

    /**
     * A null value leaves the field out.
     */
    public FormUploadBuilder addParam(String key, String value) {
        if (null != key && null != value) {
            this.params.put(key, value);
        }
        return this;
    }

    /**
     * key is the form field name and fileName the name sent for the file. A null file sends no
     * file part, as for a file the server already holds.
     */
    public FormUploadBuilder addFile(String key, String fileName, File file) {
        this.fileKey = key;
        this.fileName = fileName;
        this.file = file;
        return this;
    }

    public FileUploadRequest fileUploadBuild() {
        return new FileUploadRequest(this.url, this.params, this.fileKey, this.fileName, this.file);
    }
}
