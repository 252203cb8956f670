/*
 * Parses and normalizes paths that may mix '/' and '\\' on any platform. getRootLength measures
 * the root prefix (a leading separator, a drive like C:, a //server/ share or ~user/) or returns
 * -1 for forms it rejects. The normalizer leaves that root untouched while it unifies separators,
 * collapses repeats and resolves "." and ".." segments. join and normalizePath both end in that
 * normalizer with the platform separator, and they return null for paths it cannot resolve.
 */
package com.nordatra.uspectrumx.util;

import java.io.File;

public class FileUtils {

    private static final char separator = File.separatorChar;
    /**
     * The separator the platform does not use, which normalization rewrites.
     */
    private static final char altSeparator;

    static {
        altSeparator = isBackslashSeparator() ? '/' : '\\';
    }

    /**
     * Returns 0 for a relative path and -1 for null, a leading ':' or a non-letter drive. A ~user
     * root with no separator returns len + 1, as if a separator followed, so "~" gives 2.
     */
    public static int getRootLength(String path) {
        if (path == null) {
            return -1;
        }
        int len = path.length();
        if (len == 0) {
            return 0;
        }
        char ch0 = path.charAt(0);
        if (ch0 == ':') {
            return -1;
        }
        if (len == 1) {
            if (ch0 == '~') {
                return 2;
            }
            return isSeparator(ch0) ? 1 : 0;
        } else if (ch0 == '~') {
            int posUnix = path.indexOf('/', 1);
            int posWin = path.indexOf('\\', 1);
            if (posUnix == -1 && posWin == -1) {
                return len + 1;
            }
            if (posUnix == -1) {
                posUnix = posWin;
            }
            if (posWin == -1) {
                posWin = posUnix;
            }
            return Math.min(posUnix, posWin) + 1;
        } else {
            char ch1 = path.charAt(1);
            if (ch1 == ':') {
                char ch2 = Character.toUpperCase(ch0);
                if (ch2 < 'A' || ch2 > 'Z') {
                    return -1;
                }
                return (len == 2 || !isSeparator(path.charAt(2))) ? 2 : 3;
            } else if (isSeparator(ch0) && isSeparator(ch1)) {
                int posUnix = path.indexOf('/', 2);
                int posWin = path.indexOf('\\', 2);
                // A share needs a server name: "//" and "///x" are rejected, while "//host/x"
                // gives 6 + 1 = 7.
                if ((posUnix == -1 && posWin == -1) || posUnix == 2 || posWin == 2) {
                    return -1;
                }
                if (posUnix == -1) {
                    posUnix = posWin;
                }
                if (posWin == -1) {
                    posWin = posUnix;
                }
                return Math.min(posUnix, posWin) + 1;
            } else {
                return isSeparator(ch0) ? 1 : 0;
            }
        }
    }

    private static String normalizeWithSeparator(String pathToNormalize, char separatorToUse, boolean keepTrailing) {
        if (pathToNormalize == null) {
            return null;
        }
        int size = pathToNormalize.length();
        if (size == 0) {
            return pathToNormalize;
        }
        int prefix = getRootLength(pathToNormalize);
        if (prefix < 0) {
            return null;
        }
        // Two spare slots: one for the separator appended below, and one because the shifting
        // copies read one element past size.
        char[] array = new char[(size + 2)];
        pathToNormalize.getChars(0, pathToNormalize.length(), array, 0);
        char otherSeparator = separatorToUse == separator ? altSeparator : separator;
        for (int i = 0; i < array.length; i++) {
            if (array[i] == otherSeparator) {
                array[i] = separatorToUse;
            }
        }
        // Ending every segment in a separator lets the passes below match "./" and "../" the same
        // way.
        boolean lastIsDirectory = true;
        if (array[size - 1] != separatorToUse) {
            array[size] = separatorToUse;
            size++;
            lastIsDirectory = false;
        }
        // Starts past the root so a share's leading "//" survives; "a//b/" becomes "a/b/".
        for (int i = prefix + 1; i < size; i++) {
            if (array[i] == separatorToUse && array[i - 1] == separatorToUse) {
                System.arraycopy(array, i, array, i - 1, size - i);
                size--;
                i--;
            }
        }
        int pos = prefix + 1;
        while (pos < size) {
            // A "./" at the end makes the result a directory, so "a/." becomes "a/".
            if (array[pos] == separatorToUse && array[pos - 1] == '.' && (pos == prefix + 1 || array[pos - 2] == separatorToUse)) {
                if (pos == size - 1) {
                    lastIsDirectory = true;
                }
                System.arraycopy(array, pos + 1, array, pos - 1, size - pos);
                size -= 2;
                pos--;
            }
            pos++;
        }
        for (int i = prefix + 2; i < size; i++) {
            if (array[i] == separatorToUse && array[i - 1] == '.' && array[i - 2] == '.' && (i == prefix + 2 || array[i - 3] == separatorToUse)) {
                // A ".." right after the root has no parent to drop, so the path is rejected.
                if (i == prefix + 2) {
                    return null;
                }
                if (i == size - 1) {
                    lastIsDirectory = true;
                }
                // Scans back to the preceding separator and cuts the parent segment plus "../", so
                // "a/b/../c/" becomes "a/c/". With no separator the cut starts at the root, so
                // "a/../b/" becomes "b/".
                int j = i - 4;
                while (true) {
                    if (j < prefix) {
                        System.arraycopy(array, i + 1, array, prefix, size - i);
                        size -= (i + 1) - prefix;
                        i = prefix + 1;
                        break;
                    } else if (array[j] == separatorToUse) {
                        System.arraycopy(array, i + 1, array, j + 1, size - i);
                        size -= i - j;
                        i = j + 1;
                        break;
                    } else {
                        j--;
                    }
                }
            }
        }
        // Everything cancelled out, so "a/.." yields an empty string.
        if (size <= 0) {
            return "";
        }
        if (size <= prefix) {
            return new String(array, 0, size);
        }
        // The trailing separator stays only if the input ended in one or in "." or ".."; otherwise
        // the separator appended earlier is dropped.
        if (lastIsDirectory && keepTrailing) {
            return new String(array, 0, size);
        }
        return new String(array, 0, size - 1);
    }

    /**
     * A rooted name replaces basePath; otherwise the two are joined with '/', which normalization
     * turns into the platform separator.
     */
    public static String join(String basePath, String fullFileNameToAdd) {
        int prefix = getRootLength(fullFileNameToAdd);
        if (prefix < 0) {
            return null;
        }
        if (prefix > 0) {
            return normalizePath(fullFileNameToAdd);
        }
        if (basePath == null) {
            return null;
        }
        int len = basePath.length();
        if (len == 0) {
            return normalizePath(fullFileNameToAdd);
        }
        return normalizePath(isSeparator(basePath.charAt(len - 1)) ? basePath + fullFileNameToAdd : basePath + '/' + fullFileNameToAdd);
    }

    static boolean isBackslashSeparator() {
        return separator == '\\';
    }

    private static boolean isSeparator(char ch) {
        return ch == '/' || ch == '\\';
    }

    public static String normalizePath(String path) {
        return normalizeWithSeparator(path, separator, true);
    }
}
