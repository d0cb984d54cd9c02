// Stand-in for the Cube server (which can't be had), written for this project: the cloud folders
// and files of each user, with their bytes in memory. HttpApi maps the v3/file endpoints here.
package cube.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static cube.server.Store.obj;

final class Files {

    /** FileType numbers of the client by file extension; folders are 1, anything else 99. */
    private static final Map<String, String> TYPES = new LinkedHashMap<>();

    static {
        for (String e : "pdf:2 doc:3 docx:3 xls:4 xlsx:4 ppt:5 pptx:5 jpg:11 jpeg:11 png:11 gif:11 bmp:11 webp:11 "
                .concat("mp4:13 3gp:13 mov:13 avi:13 mp3:14 aac:14 amr:14 wav:14 m4a:14 apk:15 zip:16 rar:16 7z:16")
                .split(" ")) {
            TYPES.put(e.split(":")[0], e.split(":")[1]);
        }
    }

    static final class FileRec {
        final String fileId;
        final String owner;
        final boolean folder;
        String name;
        String parentId;
        long size;
        String md5;
        int permission;
        final long createTime = Store.now();
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        boolean paused;
        boolean complete;
        boolean secondUpload;
        String url;

        FileRec(String fileId, String owner, boolean folder, String name, String parentId) {
            this.fileId = fileId;
            this.owner = owner;
            this.folder = folder;
            this.name = name;
            this.parentId = parentId;
        }

        JsonObject toJson() {
            String ext = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT) : "";
            return obj("fileId", fileId, "name", name, "size", size, "progress", folder ? 0 : data.size(),
                    "type", folder ? "1" : TYPES.getOrDefault(ext, "99"), "md5", md5, "parentId", parentId,
                    "permission", permission, "createTime", createTime, "pause", paused, "isUpload", complete,
                    "secondUpload", secondUpload, "url", url);
        }
    }

    private final Store store;
    final Map<String, FileRec> files = new LinkedHashMap<>();

    Files(Store store) {
        this.store = store;
    }

    /** The requester's file or folder, else 404. */
    FileRec get(String owner, String fileId) {
        FileRec f = fileId != null ? files.get(fileId) : null;
        if (f == null || !f.owner.equals(owner)) {
            throw new HttpApi.ApiError(404, "No file " + fileId);
        }
        return f;
    }

    /** The parent folder id to use: null for the root, else an existing folder of the owner. */
    private String folder(String owner, String parentId) {
        if (parentId == null || parentId.isEmpty()) {
            return null;
        }
        if (!get(owner, parentId).folder) {
            throw new HttpApi.ApiError(400, parentId + " is not a folder");
        }
        return parentId;
    }

    JsonObject mkdir(String owner, String name, String parentId, int permission) {
        if (name == null || name.isEmpty()) {
            throw new HttpApi.ApiError(400, "name is required");
        }
        FileRec f = new FileRec(store.nextId(), owner, true, name, folder(owner, parentId));
        f.permission = permission;
        f.complete = true;
        files.put(f.fileId, f);
        return obj("fileInfo", f.toJson());
    }

    private List<FileRec> children(String owner, String parentId) {
        List<FileRec> list = new ArrayList<>();
        for (FileRec f : files.values()) {
            if (f.owner.equals(owner) && (parentId == null ? f.parentId == null : parentId.equals(f.parentId))) {
                list.add(f);
            }
        }
        return list;
    }

    private void removeTree(FileRec f) {
        files.remove(f.fileId);
        for (FileRec child : children(f.owner, f.fileId)) {
            removeTree(child);
        }
    }

    JsonObject delete(String owner, List<String> ids) {
        JsonArray deleted = new JsonArray();
        for (String id : ids) {
            FileRec f = get(owner, id);
            removeTree(f);
            deleted.add(f.toJson());
        }
        return obj("fileInfos", deleted);
    }

    JsonObject rename(String owner, String id, String name) {
        if (name == null || name.isEmpty()) {
            throw new HttpApi.ApiError(400, "name is required");
        }
        FileRec f = get(owner, id);
        f.name = name;
        return obj("fileInfo", f.toJson());
    }

    JsonObject move(String owner, List<String> ids, String parentId, boolean copy) {
        String target = folder(owner, parentId);
        JsonArray out = new JsonArray();
        for (String id : ids) {
            FileRec f = get(owner, id);
            for (String p = target; p != null; p = files.get(p).parentId) {
                if (p.equals(f.fileId)) {
                    throw new HttpApi.ApiError(400, "Cannot put " + f.name + " inside itself");
                }
            }
            if (copy) {
                out.add(copyTree(f, target).toJson());
            } else {
                f.parentId = target;
                out.add(f.toJson());
            }
        }
        return obj("fileInfos", out);
    }

    private FileRec copyTree(FileRec f, String parentId) {
        FileRec c = new FileRec(store.nextId(), f.owner, f.folder, f.name, parentId);
        c.size = f.size;
        c.md5 = f.md5;
        c.permission = f.permission;
        c.complete = f.complete;
        c.data.write(f.data.toByteArray(), 0, f.data.size());
        c.url = f.url != null ? f.url.substring(0, f.url.lastIndexOf('/') + 1) + c.fileId : null;
        files.put(c.fileId, c);
        for (FileRec child : children(f.owner, f.fileId)) {
            copyTree(child, c.fileId);
        }
        return c;
    }

    /** One page (offset counts pages from 1) of the files matched, with {offset, limit, total}. */
    JsonObject list(List<FileRec> all, long offset, long limit) {
        JsonArray page = new JsonArray();
        for (FileRec f : Store.page(all, offset, limit)) {
            page.add(f.toJson());
        }
        return obj("page", obj("offset", offset, "limit", limit, "total", all.size()), "fileInfos", page);
    }

    JsonObject list(String owner, String parentId, long offset, long limit) {
        return list(children(owner, folder(owner, parentId)), offset, limit);
    }

    JsonObject search(String owner, String keyword, long offset, long limit) {
        List<FileRec> found = new ArrayList<>();
        String key = keyword == null ? "" : keyword.toLowerCase(Locale.ROOT);
        for (FileRec f : files.values()) {
            if (f.owner.equals(owner) && f.name.toLowerCase(Locale.ROOT).contains(key)) {
                found.add(f);
            }
        }
        return list(found, offset, limit);
    }

    JsonObject info(String owner, List<String> ids) {
        JsonArray out = new JsonArray();
        for (String id : ids) {
            out.add(get(owner, id).toJson());
        }
        return obj("fileInfos", out);
    }

    /** A file to be uploaded; secondUpload when the same content (md5 and size) is already stored. */
    JsonObject createUpload(String owner, String name, String parentId, int permission, String md5, long size) {
        if (name == null || name.isEmpty() || size < 0) {
            throw new HttpApi.ApiError(400, "name and size are required");
        }
        FileRec f = new FileRec(store.nextId(), owner, false, name, folder(owner, parentId));
        f.permission = permission;
        f.size = size;
        f.md5 = md5;
        f.secondUpload = md5 != null && source(md5, size) != null;
        files.put(f.fileId, f);
        return obj("fileInfo", f.toJson());
    }

    private FileRec source(String md5, long size) {
        for (FileRec f : files.values()) {
            if (f.complete && !f.folder && md5.equals(f.md5) && f.size == size) {
                return f;
            }
        }
        return null;
    }

    /** The upload state; asking for it starts a resumed upload, so a pause is over. */
    JsonObject progress(String owner, String id) {
        FileRec f = get(owner, id);
        f.paused = false;
        return obj("fileInfo", f.toJson());
    }

    JsonObject pause(String owner, String id) {
        FileRec f = get(owner, id);
        if (f.complete) {
            throw new HttpApi.ApiError(400, "Upload of " + id + " is already complete");
        }
        f.paused = true;
        return null;
    }

    JsonObject cancel(String owner, String id) {
        FileRec f = get(owner, id);
        files.remove(id);
        f.paused = false;
        return obj("fileInfo", f.toJson());
    }

    /**
     * Appends uploaded bytes (after what is stored) and completes the file when all its bytes are
     * in and their MD5 matches. Nothing is stored while the upload is paused, except the part
     * that arrived before a pause cut it (cutByPause). urlBase is "https://host:port" as the
     * client reached this server.
     */
    JsonObject upload(String owner, String id, byte[] bytes, String urlBase, boolean cutByPause) {
        FileRec f = get(owner, id);
        if (f.complete) {
            return obj("fileInfo", f.toJson());
        }
        if (f.paused && !cutByPause) {
            return obj("fileInfo", f.toJson());
        }
        if (bytes == null && f.secondUpload) {
            FileRec from = source(f.md5, f.size);
            bytes = from != null ? from.data.toByteArray() : null;
        }
        if (bytes == null) {
            throw new HttpApi.ApiError(400, "The file part is missing");
        }
        if (f.data.size() + bytes.length > f.size) {
            throw new HttpApi.ApiError(400, "More bytes than the declared size " + f.size);
        }
        f.data.write(bytes, 0, bytes.length);
        if (f.data.size() == f.size) {
            String md5 = md5(f.data.toByteArray());
            if (f.md5 != null && !f.md5.equalsIgnoreCase(md5)) {
                f.data.reset();
                throw new HttpApi.ApiError(400, "MD5 mismatch: got " + md5 + ", expected " + f.md5);
            }
            f.md5 = md5;
            f.complete = true;
            f.paused = false;
            f.url = urlBase + "/v3/file/data/" + f.fileId;
        } else {
            // Fewer bytes than declared: kept, and the upload stands paused until it resumes.
            f.paused = true;
        }
        return obj("fileInfo", f.toJson());
    }

    static String md5(byte[] bytes) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
