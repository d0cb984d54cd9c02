/*
 * Room entity holding one file's metadata and transfer state, keyed by fileId and indexed on name
 * for name lookups.
 */
package cube.service.file.model;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.Index;
import android.arch.persistence.room.PrimaryKey;
import android.support.annotation.NonNull;

import cube.data.model.common.BaseData;

@Entity( indices = @Index(value = {"name"}))
public class FileInfo extends BaseData {
    // Each stored row is identified by a distinct, non-null fileId.
    @PrimaryKey
    @NonNull
    public String fileId;
    public String name;
    public long progress;
    public long size;
    public String type;
    public String md5;
    public long createTime;
    public long expires;
    public long sn;
    public int permission;
    public boolean pause;
    public String parentId;
    public String url;
    public String path;
    public boolean isUpload;

    public boolean secondUpload;
}
