/*
 * Merges one FileInfo into another, copying only the fields that carry a value in the source. A
 * string counts when it is non-empty, a number when it is greater than zero, and a boolean when it
 * is true. As a result, a source can never blank a string, zero a number or clear a flag on the
 * target.
 */
package cube.data.model.mapper;

import android.text.TextUtils;

import cube.service.file.model.FileInfo;

/**
 * file数据转换
 */
public class FileMapper {
    private static final String TAG = "FileMapper";


    /**
     * Mutates and returns fileInfoB, or a new FileInfo if fileInfoB is null; a null fileInfoA
     * throws IllegalArgumentException. For example, A.size 0 with B.size 1024 leaves 1024, while
     * A.size 2048 overwrites it.
     */
    public static FileInfo copyExistValueAToB(FileInfo fileInfoA, FileInfo fileInfoB) {
        if (fileInfoA == null) {
            throw new IllegalArgumentException("fileInfoA can not be null");
        }

        if (fileInfoB == null) {
            fileInfoB = new FileInfo();
        }

        if (!TextUtils.isEmpty(fileInfoA.fileId)) {
            fileInfoB.fileId = fileInfoA.fileId;
        }

        if (!TextUtils.isEmpty(fileInfoA.name)) {
            fileInfoB.name = fileInfoA.name;
        }

        if (!TextUtils.isEmpty(fileInfoA.type)) {
            fileInfoB.type = fileInfoA.type;
        }

        if (!TextUtils.isEmpty(fileInfoA.md5)) {
            fileInfoB.md5 = fileInfoA.md5;
        }

        if (!TextUtils.isEmpty(fileInfoA.parentId)) {
            fileInfoB.parentId = fileInfoA.parentId;
        }

        if (!TextUtils.isEmpty(fileInfoA.url)) {
            fileInfoB.url = fileInfoA.url;
        }

        if (!TextUtils.isEmpty(fileInfoA.path)) {
            fileInfoB.path = fileInfoA.path;
        }

        // Negative numbers are skipped just like zero, so a source progress of -1 leaves the
        // target's value as it was.
        if (fileInfoA.progress > 0) {
            fileInfoB.progress = fileInfoA.progress;
        }

        if (fileInfoA.size > 0) {
            fileInfoB.size = fileInfoA.size;
        }

        if (fileInfoA.createTime > 0) {
            fileInfoB.createTime = fileInfoA.createTime;
        }

        if (fileInfoA.expires > 0) {
            fileInfoB.expires = fileInfoA.expires;
        }

        if (fileInfoA.sn > 0) {
            fileInfoB.sn = fileInfoA.sn;
        }

        if (fileInfoA.permission > 0) {
            fileInfoB.permission = fileInfoA.permission;
        }

        if (fileInfoA.pause) {
            fileInfoB.pause = true;
        }

        if (fileInfoA.isUpload) {
            fileInfoB.isUpload = true;
        }

        if (fileInfoA.secondUpload) {
            fileInfoB.secondUpload = true;
        }

        return fileInfoB;
    }

}
