/*
 * Persists a list to a file as one serialized Object array and reads it back. saveList turns the
 * list into an array and writes it with Java serialization; loadList reads that array and wraps it
 * in a new LinkedList. The two work only as a pair, since loadList expects the file to hold
 * exactly the Object[] that saveList wrote.
 */
package cube.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * 对象持久化数据工具类
 */
public class ObjectListFile {

    /**
     * Returns true only when the array was written and flushed; any IOException is logged and
     * gives false. A non-serializable element raises NotSerializableException, which is an
     * IOException, so it also gives false.
     */
    public static <T> boolean saveList(List<T> dataSet, File file) {
        Object[] objects = dataSet.toArray();
        FileOutputStream fileOut = null;
        boolean result;
        try {
            if (!file.exists()) {
                file.createNewFile();
            }

            fileOut = new FileOutputStream(file);
            ObjectOutputStream objectOut = new ObjectOutputStream(fileOut);
            objectOut.writeObject(objects);
            objectOut.flush();
            result = true;
        } catch (IOException e) {
            Logger2.error(e);
            result = false;
        } finally {
            if (fileOut != null) {
                try {
                    fileOut.close();
                } catch (IOException e) {
                    Logger2.error(e);
                }
            }
        }

        return result;
    }

    /**
     * A missing file is created empty first. Reading an empty file then fails in the
     * ObjectInputStream constructor with an IOException, so the method logs it and returns an
     * empty ArrayList; a class that cannot be found ends the same way.
     */
    @SuppressWarnings("unchecked")
    public static <E> List<E> loadList(File file) {
        FileInputStream fileIn = null;
        Object[] objects = null;

        try {
            if (!file.exists()) {
                file.createNewFile();
            }

            fileIn = new FileInputStream(file);
            ObjectInputStream in = new ObjectInputStream(fileIn);
            objects = (Object[])in.readObject();
            // The cast to E[] is unchecked, so wrong element types only fail later, where the
            // caller uses the elements.
            return new LinkedList<>(Arrays.asList((E[])objects));
        } catch (IOException e) {
            Logger2.error(e);
        } catch (ClassNotFoundException e) {
            Logger2.error(e);
        } finally {
            if (fileIn != null) {
                try {
                    fileIn.close();
                } catch (IOException e) {
                    Logger2.error(e);
                }
            }
        }

        return new ArrayList<>();
    }

}
