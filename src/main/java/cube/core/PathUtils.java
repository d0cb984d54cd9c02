package cube.core;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

/**
 * 路径工具。
 */
public class PathUtils {

    /**
     * The extension separator character.
     */
    public static final char EXTENSION_SEPARATOR = '.';

    /**
     * The extension separator String.
     */
    public static final String EXTENSION_SEPARATOR_STR = Character.toString(EXTENSION_SEPARATOR);

    /**
     * The Unix separator character.
     */
    private static final char UNIX_SEPARATOR = '/';

    /**
     * The Windows separator character.
     */
    private static final char WINDOWS_SEPARATOR = '\\';

    /**
     * The system separator character.
     */
    private static final char SYSTEM_SEPARATOR = File.separatorChar;

    /**
     * 另一个路径分隔符。
     */
    private static char otherSeparator;

    static {
        // Determine the other separator
        if (PathUtils.isWindows()) {
            // otherSeparator is whichever style the platform does not use.
            otherSeparator = UNIX_SEPARATOR;
        }
        else {
            otherSeparator = WINDOWS_SEPARATOR;
        }
    }

    //-----------------------------------------------------------------------

    static boolean isWindows() {
        // Decided by File.separatorChar alone.
        return SYSTEM_SEPARATOR == WINDOWS_SEPARATOR;
    }

    /**
     * Determines if the character is a separator character.
     *
     * @param ch  the character to check
     * @return true if it is a separator character
     */
    private static boolean isSeparator(char ch) {
        // Both styles count, whatever the platform.
        return ch == UNIX_SEPARATOR || ch == WINDOWS_SEPARATOR;
    }

    /**
     * A trailing separator is kept if the input had one. The result is null when the prefix is
     * invalid or ".." climbs above it, e.g. "../a".
     */
    public static String normalize(String path) {
        return normalizeInternal(path, SYSTEM_SEPARATOR, true);
    }

    /**
     * Output uses '/' when isUnixSeparator is true, otherwise '\'.
     */
    public static String normalizeWithSeparator(String path, boolean isUnixSeparator) {
        return normalizeInternal(path, isUnixSeparator ? UNIX_SEPARATOR : WINDOWS_SEPARATOR, true);
    }

    /**
     * 标准化一个路径，统一分隔符并去除 . 和 .. 部分，结果不保留末尾分隔符。
     */
    public static String normalizeNoEndSeparator(String path) {
        return normalizeInternal(path, SYSTEM_SEPARATOR, false);
    }

    public static String normalizeNoEndWithSeparator(String path, boolean isUnixSeparator) {
        return normalizeInternal(path, isUnixSeparator ? UNIX_SEPARATOR : WINDOWS_SEPARATOR, false);
    }

    /**
     * 标准化内部实现。
     */
    private static String normalizeInternal(String path, char separatorChar, boolean trailingSeparator) {
        if (path == null) {
            return null;
        }
        int len = path.length();
        if (len == 0) {
            return path;
        }
        int prefix = getPrefixLength(path);
        if (prefix < 0) {
            return null;  // error
        }

        char[] array = new char[len + 2];  // +1 for possible extra slash, +2 for arraycopy
        path.getChars(0, path.length(), array, 0);

        // fix separators throughout
        char otherSeparator = (separatorChar == SYSTEM_SEPARATOR ? PathUtils.otherSeparator : SYSTEM_SEPARATOR);
        // Whichever separator was not chosen is replaced, so mixed input comes out uniform:
        // "a\b/c" with '/' gives "a/b/c".
        for (int i = 0; i < array.length; i++) {
            if (array[i] == otherSeparator) {
                array[i] = separatorChar;
            }
        }

        // add extra separator on the end to simplify code below
        boolean lastIsDirectory = true;
        // A final separator lets every loop below treat each segment as ending in one.
        // lastIsDirectory remembers whether the input already had it.
        if (array[len - 1] != separatorChar) {
            array[len++] = separatorChar;
            lastIsDirectory = false;
        }

        // adjoining slashes
        for (int i = prefix + 1; i < len; i++) {
            // Scanning starts after the prefix, so the leading "//" of a UNC prefix survives.
            // "a//b" becomes "a/b".
            if (array[i] == separatorChar && array[i - 1] == separatorChar) {
                System.arraycopy(array, i, array, i - 1, len - i);
                len--;
                i--;
            }
        }

        // dot slash
        for (int i = prefix + 1; i < len; i++) {
            // Removes "./" segments, so "a/./b" becomes "a/b". A "." at the end marks the result
            // as a directory.
            if (array[i] == separatorChar && array[i - 1] == '.' &&
                    (i == prefix + 1 || array[i - 2] == separatorChar)) {
                if (i == len - 1) {
                    lastIsDirectory = true;
                }
                System.arraycopy(array, i + 1, array, i - 1, len - i);
                len -=2;
                i--;
            }
        }

        // double dot slash
        outer:
        for (int i = prefix + 2; i < len; i++) {
            // Removes "x/../", so "a/b/../c" becomes "a/c". A ".." directly after the prefix has
            // nothing to remove and yields null.
            if (array[i] == separatorChar && array[i - 1] == '.' && array[i - 2] == '.' &&
                    (i == prefix + 2 || array[i - 3] == separatorChar)) {
                if (i == prefix + 2) {
                    return null;  // error
                }
                if (i == len - 1) {
                    lastIsDirectory = true;
                }
                int j;
                for (j = i - 4 ; j >= prefix; j--) {
                    if (array[j] == separatorChar) {
                        // remove b/../ from a/b/../c
                        System.arraycopy(array, i + 1, array, j + 1, len - i);
                        len -= (i - j);
                        i = j + 1;
                        continue outer;
                    }
                }
                // remove a/../ from a/../c
                System.arraycopy(array, i + 1, array, prefix, len - i);
                len -= (i + 1 - prefix);
                i = prefix + 1;
            }
        }

        if (len <= 0) {  // should never be less than 0
            return "";
        }
        // A result no longer than the prefix is returned whole, so "/" and "C:\" keep their
        // separator.
        if (len <= prefix) {
            return new String(array, 0, len);
        }
        if (lastIsDirectory && trailingSeparator) {
            return new String(array, 0, len);  // keep trailing separator
        }
        // Drops the separator added above, so normalizeNoEndSeparator("a/b/") gives "a/b".
        return new String(array, 0, len - 1);  // lose trailing separator
    }

    /**
     * Any prefixed name replaces basePath, so concatPath("a", "/b") gives "/b". A relative name
     * with a null basePath gives null.
     */
    public static String concatPath(String basePath, String fullFileNameToAdd) {
        int prefix = getPrefixLength(fullFileNameToAdd);
        if (prefix < 0) {
            return null;
        }
        if (prefix > 0) {
            return normalize(fullFileNameToAdd);
        }
        if (basePath == null) {
            return null;
        }
        int len = basePath.length();
        if (len == 0) {
            return normalize(fullFileNameToAdd);
        }
        char ch = basePath.charAt(len - 1);
        if (isSeparator(ch)) {
            return normalize(basePath + fullFileNameToAdd);
        } else {
            // The '/' joined here is converted by normalize to the system separator.
            return normalize(basePath + '/' + fullFileNameToAdd);
        }
    }

    /**
     * 将路径分隔符转换为 Unix 风格分隔符。
     */
    public static String toUnixSeparators(String fileName) {
        if (fileName == null || fileName.indexOf(WINDOWS_SEPARATOR) == -1) {
            return fileName;
        } else {
            return fileName.replace(WINDOWS_SEPARATOR, UNIX_SEPARATOR);
        }
    }

    /**
     * 将路径分隔符转换为 Windows 风格分隔符。
     */
    public static String toWindowsSeparators(String fileName) {
        if (fileName == null || fileName.indexOf(UNIX_SEPARATOR) == -1) {
            return fileName;
        } else {
            return fileName.replace(UNIX_SEPARATOR, WINDOWS_SEPARATOR);
        }
    }

    /**
     * 将路径分隔符转为适用于当前存在环境的分隔符。
     */
    public static String toSystemSeparators(String fileName) {
        if (fileName == null) {
            return null;
        }
        if (isWindows()) {
            return toWindowsSeparators(fileName);
        } else {
            return toUnixSeparators(fileName);
        }
    }

    //-----------------------------------------------------------------------

    /**
     * 获取路径的前缀长度，路径无效时返回 -1。
     */
    public static int getPrefixLength(String filename) {
        // The result is -1 if invalid and 0 if relative. For "~user" without a separator it is
        // length + 1 ("~" gives 2), so callers must compare it with the length before calling
        // substring.
        if (filename == null) {
            return -1;
        }
        int len = filename.length();
        if (len == 0) {
            return 0;
        }
        char ch0 = filename.charAt(0);
        // A leading ':' is never a valid start.
        if (ch0 == ':') {
            return -1;
        }

        if (len == 1) {
            if (ch0 == '~') {
                return 2;  // return a length greater than 1 for ~u, ~u/ etc
            }

            return isSeparator(ch0) ? 1 : 0;
        }
        else if (ch0 == '~') {
            int posUnix = filename.indexOf(UNIX_SEPARATOR, 1);
            int posWin = filename.indexOf(WINDOWS_SEPARATOR, 1);
            if (posUnix == -1 && posWin == -1) {
                return len + 1;  // return a length greater than 1 for ~u, ~u/ etc
            }

            posUnix = posUnix == -1 ? posWin : posUnix;
            posWin = posWin == -1 ? posUnix : posWin;
            // The prefix ends at the first separator of either style, so "~u\x/y" gives 3.
            return Math.min(posUnix, posWin) + 1;
        }

        // 盘符
        char ch1 = filename.charAt(1);
        // "C:" and "C:a" give 2, and "C:\a" gives 3. A non-letter before ':' is invalid.
        if (ch1 == ':') {
            ch0 = Character.toUpperCase(ch0);
            if (ch0 >= 'A' && ch0 <= 'Z') {
                if (len == 2 || isSeparator(filename.charAt(2)) == false) {
                    return 2;  // ok character prefix
                }
                return 3;  // character and separator prefix
            }
            return -1;
        } else if (isSeparator(ch0) && isSeparator(ch1)) {
            // UNC
            int posUnix = filename.indexOf(UNIX_SEPARATOR, 2);
            int posWin = filename.indexOf(WINDOWS_SEPARATOR, 2);
            // A UNC name needs a server. "//" alone or "///x" is invalid, while "//server/a" gives
            // 9.
            if ((posUnix == -1 && posWin == -1) || posUnix == 2 || posWin == 2) {
                return -1;
            }
            posUnix = posUnix == -1 ? posWin : posUnix;
            posWin = posWin == -1 ? posUnix : posWin;
            return Math.min(posUnix, posWin) + 1;
        } else {
            return isSeparator(ch0) ? 1 : 0;
        }
    }

    /**
     * Returns the index of the last directory separator character.
     * <p>
     * This method will handle a file in either Unix or Windows format.
     * The position of the last forward or backslash is returned.
     * <p>
     * The output will be the same irrespective of the machine that the code is running on.
     *
     * @param filename  the filename to find the last path separator in, null returns -1
     * @return the index of the last separator character, or -1 if there
     * is no such character
     */
    public static int indexOfLastSeparator(String filename) {
        if (filename == null) {
            return -1;
        }
        int lastUnixPos = filename.lastIndexOf(UNIX_SEPARATOR);
        int lastWindowsPos = filename.lastIndexOf(WINDOWS_SEPARATOR);
        return Math.max(lastUnixPos, lastWindowsPos);
    }

    /**
     * Returns the index of the last extension separator character, which is a dot.
     * <p>
     * This method also checks that there is no directory separator after the last dot.
     * To do this it uses {@link #indexOfLastSeparator(String)} which will
     * handle a file in either Unix or Windows format.
     * <p>
     * The output will be the same irrespective of the machine that the code is running on.
     *
     * @param filename  the filename to find the last path separator in, null returns -1
     * @return the index of the last separator character, or -1 if there
     * is no such character
     */
    public static int indexOfExtension(String filename) {
        if (filename == null) {
            return -1;
        }
        int extensionPos = filename.lastIndexOf(EXTENSION_SEPARATOR);
        int lastSeparator = indexOfLastSeparator(filename);
        // A dot before the last separator belongs to a directory, so "a.b/c" gives -1.
        return lastSeparator > extensionPos ? -1 : extensionPos;
    }

    /**
     * Gets the prefix from a full filename, such as <code>C:/</code>
     * or <code>~/</code>.
     * <p>
     * This method will handle a file in either Unix or Windows format.
     * The prefix includes the first slash in the full filename where applicable.
     * <pre>
     * Windows:
     * a\b\c.txt           --&gt; ""          --&gt; relative
     * \a\b\c.txt          --&gt; "\"         --&gt; current drive absolute
     * C:a\b\c.txt         --&gt; "C:"        --&gt; drive relative
     * C:\a\b\c.txt        --&gt; "C:\"       --&gt; absolute
     * \\server\a\b\c.txt  --&gt; "\\server\" --&gt; UNC
     *
     * Unix:
     * a/b/c.txt           --&gt; ""          --&gt; relative
     * /a/b/c.txt          --&gt; "/"         --&gt; absolute
     * ~/a/b/c.txt         --&gt; "~/"        --&gt; current user
     * ~                   --&gt; "~/"        --&gt; current user (slash added)
     * ~user/a/b/c.txt     --&gt; "~user/"    --&gt; named user
     * ~user               --&gt; "~user/"    --&gt; named user (slash added)
     * </pre>
     * The output will be the same irrespective of the machine that the code is running on.
     * ie. both Unix and Windows prefixes are matched regardless.
     *
     * @param filename  the filename to query, null returns null
     * @return the prefix of the file, null if invalid
     */
    public static String getPrefix(String filename) {
        if (filename == null) {
            return null;
        }
        int len = getPrefixLength(filename);
        if (len < 0) {
            return null;
        }
        // A prefix length past the end means a "~user" form, which gets its missing '/'.
        if (len > filename.length()) {
            return filename + '/';
        }
        else {
            return filename.substring(0, len);  // never null
        }
    }

    //-----------------------------------------------------------------------

    /**
     * Gets the path from a full filename, which excludes the prefix, and
     * keeps the final directory separator.
     * <p>
     * This method will handle a file in either Unix or Windows format.
     * <pre>
     * C:\a\b\c.txt --&gt; a\b\
     * ~/a/b/c.txt  --&gt; a/b/
     * a.txt        --&gt; ""
     * a/b/c        --&gt; a/b/
     * a/b/c/       --&gt; a/b/c/
     * </pre>
     * <p>
     * The output will be the same irrespective of the machine that the code is running on.
     *
     * @param filename  the filename to query, null returns null
     * @return the path of the file, an empty string if none exists, null if invalid
     */
    public static String getPath(String filename) {
        return getPathWithOffset(filename, 1);
    }

    /**
     * Gets the path from a full filename, which excludes the prefix, and
     * also excluding the final directory separator.
     * <p>
     * This method will handle a file in either Unix or Windows format.
     * The method is entirely text based, and returns the text before the
     * last forward or backslash.
     * <pre>
     * C:\a\b\c.txt --&gt; a\b
     * ~/a/b/c.txt  --&gt; a/b
     * a.txt        --&gt; ""
     * a/b/c        --&gt; a/b
     * a/b/c/       --&gt; a/b/c
     * </pre>
     * <p>
     * The output will be the same irrespective of the machine that the code is running on.
     *
     * @param filename  the filename to query, null returns null
     * @return the path of the file, an empty string if none exists, null if invalid
     */
    public static String getFullPath(String filename) {
        return getPathWithOffset(filename, 0);
    }

    /**
     * @param filename
     * @param offset 为 1 时保留末尾分隔符，为 0 时不保留
     */
    private static String getPathWithOffset(String filename, int offset) {
        if (filename == null) {
            return null;
        }
        int prefix = getPrefixLength(filename);
        if (prefix < 0) {
            return null;
        }
        int index = indexOfLastSeparator(filename);
        int endIndex = index + offset;
        // The result is empty when the name is all prefix, has no separator, or its last separator
        // lies inside the prefix. getPath("/a") gives "".
        if (prefix >= filename.length() || index < 0 || prefix >= endIndex) {
            return "";
        }
        return filename.substring(prefix, endIndex);
    }

    //-----------------------------------------------------------------------
    /**
     * Gets the full path from a full filename, which is the prefix + path,
     * and also excluding the final directory separator.
     * <p>
     * This method will handle a file in either Unix or Windows format.
     * The method is entirely text based, and returns the text before the
     * last forward or backslash.
     * <pre>
     * C:\a\b\c.txt --&gt; C:\a\b
     * ~/a/b/c.txt  --&gt; ~/a/b
     * a.txt        --&gt; ""
     * a/b/c        --&gt; a/b
     * a/b/c/       --&gt; a/b/c
     * C:           --&gt; C:
     * C:\          --&gt; C:\
     * ~/           --&gt; ~/
     * ~user/       --&gt; ~user/
     * </pre>
     * <p>
     * The output will be the same irrespective of the machine that the code is running on.
     *
     * @param filename  the filename to query, null returns null
     * @return the path of the file, an empty string if none exists, null if invalid
     */
    public static String getFullPathNoEndSeparator(String filename) {
        return getFullPathInternal(filename, false);
    }

    /**
     * Like getFullPathNoEndSeparator but keeps the final separator: "a/b/c.txt" gives "a/b/".
     */
    public static String getFullPathWithEndSeparator(String filename) {
        return getFullPathInternal(filename, true);
    }

    /**
     * Does the work of getting the full path, optionally keeping
     * the final directory separator.
     * @param filename  the filename
     * @param includeSeparator  true to keep the final separator in the result
     * @return the path
     */
    private static String getFullPathInternal(String filename, boolean includeSeparator) {
        if (filename == null) {
            return null;
        }
        int prefix = getPrefixLength(filename);
        if (prefix < 0) {
            return null;
        }
        // When the whole name is prefix, "~user" gives "~user/" with the separator and "~user"
        // without it.
        if (prefix >= filename.length()) {
            if (includeSeparator) {
                return getPrefix(filename);  // add end slash if necessary
            } else {
                return filename;
            }
        }
        int index = indexOfLastSeparator(filename);
        if (index < 0) {
            // With no separator only the prefix remains, so "C:a" gives "C:".
            return filename.substring(0, prefix);
        }
        int end = index + (includeSeparator ? 1 : 0);
        // A lone leading separator would leave an empty result, so "/a" keeps "/".
        if (end == 0) {
            end++;
        }
        return filename.substring(0, end);
    }

    /**
     * Gets the name minus the path from a full filename.
     * <p>
     * This method will handle a file in either Unix or Windows format.
     * The text after the last forward or backslash is returned.
     * <pre>
     * a/b/c.txt --&gt; c.txt
     * a.txt     --&gt; a.txt
     * a/b/c     --&gt; c
     * a/b/c/    --&gt; ""
     * </pre>
     * The output will be the same irrespective of the machine that the code is running on.
     *
     * @param filename  the filename to query, null returns null
     * @return the name of the file without the path, or an empty string if none exists
     */
    public static String getName(String filename) {
        if (filename == null) {
            return null;
        }
        int index = indexOfLastSeparator(filename);
        // With no separator the index is -1, so the whole name is returned.
        return filename.substring(index + 1);
    }

    //-----------------------------------------------------------------------
    /**
     * Gets the extension of a filename.
     * <p>
     * This method returns the textual part of the filename after the last dot.
     * There must be no directory separator after the dot.
     * <pre>
     * foo.txt      --&gt; "txt"
     * a/b/c.jpg    --&gt; "jpg"
     * a/b.txt/c    --&gt; ""
     * a/b/c        --&gt; ""
     * </pre>
     * <p>
     * The output will be the same irrespective of the machine that the code is running on.
     *
     * @param filename the filename to retrieve the extension of.
     * @return the extension of the file or an empty string if none exists or {@code null}
     * if the filename is {@code null}.
     */
    public static String getExtension(String filename) {
        if (filename == null) {
            return null;
        }
        int index = indexOfExtension(filename);
        if (index == -1) {
            return "";
        }
        else {
            return filename.substring(index + 1);
        }
    }

    //-----------------------------------------------------------------------

    /**
     * 检查一个路径的扩展名是否为指定的扩展名。
     */
    public static boolean isExtension(String filename, String extension) {
        if (filename == null) {
            return false;
        }
        if (extension == null || extension.isEmpty()) {
            // A null or empty extension asks for no dot at all. "a." has the empty extension yet
            // still returns false.
            return indexOfExtension(filename) == -1;
        }
        String fileExt = getExtension(filename);
        // The comparison is case-sensitive.
        return fileExt.equals(extension);
    }

    /**
     * 检查一个路径的扩展名是否属于所列的扩展名中。
     */
    public static boolean isAnyExtension(String filename, String[] extensions) {
        if (filename == null) {
            return false;
        }
        if (extensions == null || extensions.length == 0) {
            // Same rule as isExtension: listing no extensions matches only names with no dot after
            // the last separator.
            return indexOfExtension(filename) == -1;
        }
        final String fileExt = getExtension(filename);
        for (final String extension : extensions) {
            if (fileExt.equals(extension)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 检查一个路径的扩展名是否属于所列的扩展名中。
     */
    public static boolean isExtensionInCollection(String filename, Collection<String> extensionCollection) {
        if (filename == null) {
            return false;
        }
        if (extensionCollection == null || extensionCollection.isEmpty()) {
            // Same empty-list rule as isAnyExtension.
            return indexOfExtension(filename) == -1;
        }
        final String fileExt = getExtension(filename);
        for (final String extension : extensionCollection) {
            if (fileExt.equals(extension)) {
                return true;
            }
        }
        return false;
    }

    /*
     * ?A?    ?,A,?
     * **A*** *,A,*
     * A*B    A,*,B
     * ***    *
     */
    static String[] toWildcardTokens(String wildcards) {
        // wildcards must not be null. Text without '?' or '*' comes back as one token.
        if (wildcards.indexOf('?') == -1 && wildcards.indexOf('*') == -1) {
            return new String[] { wildcards };
        }

        char[] wildcardArray = wildcards.toCharArray();
        ArrayList<String> wildcardTokens = new ArrayList<>();
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < wildcardArray.length; ++i) {
            if (wildcardArray[i] == '?' || wildcardArray[i] == '*') {
                if (builder.length() != 0) {
                    wildcardTokens.add(builder.toString());
                    builder.setLength(0);
                }

                if (wildcardArray[i] == '?') {
                    wildcardTokens.add("?");
                }
                else if (wildcardTokens.isEmpty() || (i > 0 && !wildcardTokens.get(wildcardTokens.size() - 1).equals("*"))) {
                    wildcardTokens.add("*");
                }
            }
            else {
                builder.append(wildcardArray[i]);
            }
        }

        if (builder.length() != 0) {
            wildcardTokens.add(builder.toString());
        }

        return wildcardTokens.toArray(new String[wildcardTokens.size()]);
    }
}
