/*
 * Takes the file name out of a URL string by hand, without parsing the URL.
 */
package com.elrotro.mgarden.utils;

public class UrlUtils {

    /**
     * The last path segment of a URL, without query or fragment: "http://h/a/b.png?v=2" gives
     * "b.png".
     */
    public static String getFileName(String url) {
        int end = url.length();
        int query = url.indexOf('?');
        if (query >= 0) end = query;
        int fragment = url.indexOf('#');
        // The fragment only wins when it comes before the query. In "a#b?c", end becomes 1, and in
        // "a?b#c", end stays at the '?'.
        if (fragment >= 0 && fragment < end) end = fragment;
        String path = url.substring(0, end);
        // Without a slash, lastIndexOf gives -1, so the whole path is returned. A path ending in
        // '/' gives "".
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
