package cube.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a list into consecutive chunks.
 */
public final class ListPartitioner {

    private ListPartitioner() {
    }

    /**
     * Chunks of at most size elements, in order; the last one may be shorter. Each chunk is a new
     * list. A null or empty list gives an empty result.
     */
    public static <T> List<List<T>> partition(List<T> list, int size) {
        if (size <= 0) {
            throw new IllegalArgumentException("size must be positive: " + size);
        }
        List<List<T>> result = new ArrayList<>();
        if (null == list) {
            return result;
        }
        for (int i = 0; i < list.size(); i += size) {
            result.add(new ArrayList<>(list.subList(i, Math.min(i + size, list.size()))));
        }
        return result;
    }
}
