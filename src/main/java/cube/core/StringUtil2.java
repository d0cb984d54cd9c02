package cube.core;

/**
 * 字符串工具
 */
public class StringUtil2 {

    /**
     * 生成指定数量的空格
     * @param length 空格数量，小于等于 0 时返回空字符串
     * @return 空格字符串
     */
    public static String padding(int length) {
        String fmt = "";

        // "%s" with "" gives "", and "%5s" gives five spaces.
        if (length <= 0) {
            fmt = "%" + "s";
        }
        else {
            fmt = "%" + length + "s";
        }

        return String.format(fmt, "");
    }
}
