/*
 * Builds the form parameters for paged class-list requests and posts them through NetClient,
 * choosing the endpoint from the content type. Both methods send the same keys, and add
 * clazzRecord only when it has text. Types 44 and 45 always go to the song endpoint, whichever
 * method is called.
 */
package com.elrotro.mgarden.utils.netutils;

import java.util.HashMap;

public class ClassApi {
    /**
     * Endpoint names are appended with no separator, so a request goes to paths such as
     * "myt_market/clazzAction_getClassListByType.do".
     */
    private static String basePath = "myt_market/clazzAction_";

    public static void getClassList(String uid, String token, int classContentType, int currentPage, String clazzRecord, NetClient.NetCallback<ClassResult.ClassListResult> callback) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("uid", uid);
        params.put("token", token);
        params.put("class_type", classContentType + "");
        params.put("currentPage", currentPage + "");
        // A null or empty record leaves the key out altogether rather than sending an empty value.
        if (clazzRecord != null && !clazzRecord.isEmpty()) {
            params.put("clazzRecord", clazzRecord);
        }

        // types 44 and 45 are song classes with their own endpoint
        if (classContentType == 44 || classContentType == 45) {
            NetClient.doPost(basePath + "getSongClassListByType.do", params, callback);
        } else {
            NetClient.doPost(basePath + "getClassListByType.do", params, callback);
        }
    }

    public static void getVideoClassList(String uid, String token, int classContentType, int currentPage, String clazzRecord, NetClient.NetCallback<ClassResult.VideoListResult> callback) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("uid", uid);
        params.put("token", token);
        params.put("class_type", classContentType + "");
        params.put("currentPage", currentPage + "");
        if (clazzRecord != null && !clazzRecord.isEmpty()) {
            params.put("clazzRecord", clazzRecord);
        }
        // Applies the same 44/45 rule as getClassList, but every other type goes to the video
        // endpoint. The callback stays typed as VideoListResult even when the song endpoint
        // answers.
        NetClient.doPost(basePath + (classContentType == 44 || classContentType == 45 ? "getSongClassListByType.do" : "getVideoClassListByType.do"), params, callback);
    }

}
