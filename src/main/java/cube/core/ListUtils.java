package cube.core;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * List comparison helpers.
 */
public final class ListUtils {

    private ListUtils() {
    }

    /**
     * True when both lists hold the same elements the same number of times, in any order
     * (elements compared with equals). Two nulls are equal; null and a list are not.
     */
    public static <T> boolean isEqual(List<T> a, List<T> b) {
        if (a == b) {
            return true;
        }
        if (null == a || null == b || a.size() != b.size()) {
            return false;
        }
        Map<T, Integer> counts = new HashMap<>();
        for (T item : a) {
            Integer c = counts.get(item);
            counts.put(item, null == c ? 1 : c + 1);
        }
        for (T item : b) {
            Integer c = counts.get(item);
            if (null == c) {
                return false;
            }
            if (c == 1) {
                counts.remove(item);
            } else {
                counts.put(item, c - 1);
            }
        }
        return counts.isEmpty();
    }
}
