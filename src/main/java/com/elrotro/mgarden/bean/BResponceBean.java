package com.elrotro.mgarden.bean;

import com.elrotro.mgarden.utils.netutils.NetResult;

/**
 * Reply of the Android-side server calls (ApiClient, HttpHelper): result 1 is success, -1 means
 * the session expired; description is the server's message. The fields are the game's NetResult.
 */
public class BResponceBean extends NetResult {
}
