/*
 * Wraps the user-account server calls: each static method packs its arguments into a string map
 * keyed by the form field names the server expects, then hands that map and a relative path to
 * NetClient.doPost, whose callback receives the typed result. The methods share no state. login
 * and register also read the location and device id from the StorageManager platform singleton at
 * call time. register and getBackPwd take a code the user obtains through getVerificationCode
 * first.
 */
package com.elrotro.mgarden.utils.netutils;

import com.elrotro.mgarden.utils.storage.StorageManager;

import java.util.HashMap;

public class UserApi {
    // 获取验证码
    public static final void getVerificationCode(String phone, NetClient.NetCallback<NetResult> onComplete) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("phone", phone);
        NetClient.doPost("myt_market/verificationAction_getVerificationCode.do", params, onComplete);
    }

    // 用户登录
    public static final void login(String phone, String password, NetClient.NetCallback<UserResult.LoginResult> onComplete) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("user.phone", phone);
        params.put("user.password", password);
        // Location and device id are read fresh on every call, so the server sees the values
        // current at login time.
        params.put("location", StorageManager.getInstance().getPlatform().getLocation());
        params.put("deviceImei", StorageManager.getInstance().getPlatform().getDeviceId());
        NetClient.doPost("myt_market/userAction_login.do", params, onComplete);
    }

    // 用户注册
    public static final void register(String phone, String password, String verificationCode, NetClient.NetCallback<UserResult.RegisterResult> onComplete) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("user.phone", phone);
        params.put("user.password", password);
        params.put("user.verificationCode", verificationCode);
        params.put("location", StorageManager.getInstance().getPlatform().getLocation());
        params.put("deviceImei", StorageManager.getInstance().getPlatform().getDeviceId());
        NetClient.doPost("myt_market/userAction_register.do", params, onComplete);
    }

    /**
     * Posts to the same update endpoint as updateUserInfo but changes a single field chosen by the
     * caller.
     */
    public static final void updateUserField(String uid, String token, String field, String value, NetClient.NetCallback<UserResult.UpdateInfoResult> onComplete) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("uid", uid);
        params.put("token", token);
        // field is used verbatim as the form key, so callers pass the full server name such as
        // "user.alias"; a field of "uid" or "token" would overwrite those entries.
        params.put(field, value);
        NetClient.doPost("myt_market/userAction_updateUser.do", params, onComplete);
    }

    // 更新用户信息
    public static final void updateUserInfo(String uid, String token, String alias, long birthday, int sex, NetClient.NetCallback<UserResult.UpdateInfoResult> onComplete) {
        HashMap<String, String> params = new HashMap<>();
        params.put("uid", uid);
        params.put("token", token);
        params.put("user.alias", alias);
        // Numbers go out as decimal strings: birthday 0 becomes "0" and sex 1 becomes "1".
        params.put("user.birthday", birthday + "");
        params.put("user.sex", sex + "");
        NetClient.doPost("myt_market/userAction_updateUser.do", params, onComplete);
    }

    // 找回密码
    public static final void getBackPwd(String phone, String password, String verificationCode, NetClient.NetCallback<NetResult> onComplete) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("user.phone", phone);
        params.put("user.password", password);
        params.put("user.verificationCode", verificationCode);
        NetClient.doPost("myt_market/userAction_getBackPwd.do", params, onComplete);
    }

}
