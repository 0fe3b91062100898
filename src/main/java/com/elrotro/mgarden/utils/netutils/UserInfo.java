/*
 * Holds the current user's profile as one shared instance and persists it in the "user"
 * preferences store. init either restores a profile from preferences or saves a supplied one, and
 * then publishes it through get(). If a token is present, it also stores uid and token, saves the
 * profile to the platform and runs the login action. A uid starts user-data loading, and uid plus
 * token together start the sync, the progress load and a background parent-password status query.
 * The getters and setters are the bean surface that both the JSON round trips and the reflective
 * iOS loader read and write.
 */
package com.elrotro.mgarden.utils.netutils;

import com.alibaba.fastjson.JSON;
import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.elrotro.mgarden.data.ParentPwdResponse;
import com.elrotro.mgarden.utils.classcache.AppPreferences;
import com.elrotro.mgarden.utils.classcache.AppServices;
import com.elrotro.mgarden.utils.classcache.ClassManager;
import com.elrotro.mgarden.utils.classcache.ProgressStore;
import com.elrotro.mgarden.utils.storage.StorageManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

public class UserInfo {
    /**
     * This stays null until init or dispose runs, so get() can return null before that.
     */
    private static UserInfo instance;

    /**
     * This publishes a blank profile rather than null. Its getUid and getToken return "", so later
     * emptiness checks see a logged-out user.
     */
    public final static void dispose(){
        instance = new UserInfo();
    }

    public static UserInfo get() {
        return instance;
    }

    /**
     * Only a successful response is handled. Its status integer is stored under
     * "PARENT_PASSWORD_STATUS" in the store returned by AppPreferences.getPrefs and flushed, so
     * the value outlives the session.
     */
    static void getParentPasswordStatus(String uid, String token) {
        Map<String, String> params = new HashMap<>();
        params.put("uid", uid);
        params.put("token", token);
        NetClient.doPostBackground("myt_file/gameAction_openParentPsw.do", params,
                new NetClient.NetCallback<ParentPwdResponse>() {
                    @Override
                    public void success(ParentPwdResponse response) {
                        saveParentPasswordStatus(response);
                    }

                    private void saveParentPasswordStatus(ParentPwdResponse response) {
                        Preferences preferences = AppPreferences.getPrefs();
                        preferences.putInteger("PARENT_PASSWORD_STATUS",
                                response.getStatus());
                        preferences.flush();
                    }
                });
    }

    /**
     * Fills a fresh profile field by field. Each instance field name is capitalised to find its
     * setter, so "headThumb" becomes setHeadThumb(String), which is then fed the preference stored
     * under "headThumb". Fields of any other type are skipped and keep their defaults.
     */
    private static UserInfo getUserInfoFromPref(Preferences p) {
        UserInfo result = new UserInfo();
        try {
            Field[] fields = UserInfo.class.getDeclaredFields();
            for (Field field : fields) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    Class<UserInfo> clazz = UserInfo.class;
                    String name = field.getName();
                    String nameNew = name.substring(0, 1).toUpperCase() + name.substring(1);
                    // The setter must take exactly the field's type. A missing one throws here,
                    // the catch below ends the loop, and later fields stay unset.
                    Method method = clazz.getDeclaredMethod("set" + nameNew, field.getType());
                    method.setAccessible(true);
                    if (field.getType() == String.class) {
                        method.invoke(result, p.getString(field.getName()));
                    } else if (field.getType() == Integer.class || field.getType() == int.class) {
                        method.invoke(result, p.getInteger(field.getName()));
                    } else if (field.getType() == Long.class || field.getType() == long.class) {
                        method.invoke(result, p.getLong(field.getName()));
                    } else if (field.getType() == Boolean.class) {
                        method.invoke(result, p.getBoolean(field.getName()));
                    } else if (field.getType() == Float.class) {
                        method.invoke(result, p.getFloat(field.getName()));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * A null argument means restore the saved profile. A non-null one means overwrite the stored
     * entries with it and adopt it.
     */
    public static final void init(UserInfo userInfo) {
        Preferences p = Gdx.app.getPreferences("user");
        if (userInfo == null) {
            if (Gdx.app.getType() == Application.ApplicationType.iOS) {
                userInfo = getUserInfoFromPref(p);
            } else {
                // The whole preferences map goes through JSON into a UserInfo. This works because
                // the save branch writes keys under the same property names.
                userInfo = JSON.parseObject(JSON.toJSONString(p.get()), UserInfo.class);
            }
        } else {
            // The profile is turned into a JSON object, which is a Map, and each property is put
            // into preferences under its own name.
            p.put(JSON.parseObject(JSON.toJSONString(userInfo)));
            p.flush();
        }
        // The instance is published before the login steps, so onLogin and the services see the
        // new profile through get().
        instance = userInfo;
        // This reads the raw field, which may be null, rather than getToken, which never returns
        // null.
        if (userInfo.token != null && userInfo.token.length() > 0) {
            p.putString("uid", userInfo.getUid());
            p.putString("token", userInfo.getToken());
            p.flush();
            StorageManager.getInstance().getPlatform().saveUserInfo(userInfo);
            AppAction.onLogin();
        }
        // A uid on its own is enough to initialise and load user data, even with no token.
        if(instance.getUid()!=null && instance.getUid().length()!=0) {
            AppServices.getInstance().initUserData();
            AppServices.getInstance().loadUserData();
        }
        // Sync, the ClassManager uid, the progress load and the parent-password query need both
        // uid and token, and they run in this order.
        if (instance != null && instance.getUid() != null && instance.getUid().length() != 0 && instance.getToken() != null && instance.getToken().length() != 0) {
            AppServices.getInstance().syncUser(instance.getUid(), instance.getToken());
            ClassManager.getInstance().setUid(instance.getUid());
            ProgressStore.load();
            getParentPasswordStatus(instance.getUid(), instance.getToken());
        }
    }

    /**
     * Only getAlias, getToken and getUid turn null into "". The other String getters can return
     * null.
     */
    public String getAlias() {
        return alias == null ? "" : alias;
    }

    public long getBirthday() {
        return birthday;
    }

    public int getCategory() {
        return category;
    }

    public String getChannelId() {
        return channelId;
    }

    public long getCreateTime() {
        return createTime;
    }

    public String getHeadThumb() {
        return headThumb;
    }

    public int getId() {
        return id;
    }

    public String getIdCard() {
        return idCard;
    }

    public int getIsIos() {
        return isIos;
    }

    public int getIsOnline() {
        return isOnline;
    }

    public int getKernel() {
        return kernel;
    }

    public String getName() {
        return name;
    }

    public String getObj1() {
        return obj1;
    }

    public String getObj2() {
        return obj2;
    }

    public String getObj3() {
        return obj3;
    }

    public String getObj4() {
        return obj4;
    }

    public String getObj5() {
        return obj5;
    }

    public String getObj6() {
        return obj6;
    }

    public String getObj7() {
        return obj7;
    }

    public String getPassword() {
        return password;
    }

    public String getPhone() {
        return phone;
    }

    public String getRealName() {
        return realName;
    }

    public int getSex() {
        return sex;
    }

    public int getStatus() {
        return status;
    }

    public String getToken() {
        return token == null ? "" : token;
    }

    /**
     * Returning "" here lets callers test length() without a null check.
     */
    public String getUid() {
        return uid == null ? "" : uid;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public String getVerificationCode() {
        return verificationCode;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setBirthday(long birthday) {
        this.birthday = birthday;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setHeadThumb(String headThumb) {
        this.headThumb = headThumb;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setIdCard(String idCard) {
        this.idCard = idCard;
    }

    public void setIsIos(int isIos) {
        this.isIos = isIos;
    }

    public void setIsOnline(int isOnline) {
        this.isOnline = isOnline;
    }

    public void setKernel(int kernel) {
        this.kernel = kernel;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setObj1(String obj1) {
        this.obj1 = obj1;
    }

    public void setObj2(String obj2) {
        this.obj2 = obj2;
    }

    public void setObj3(String obj3) {
        this.obj3 = obj3;
    }

    public void setObj4(String obj4) {
        this.obj4 = obj4;
    }

    public void setObj5(String obj5) {
        this.obj5 = obj5;
    }

    public void setObj6(String obj6) {
        this.obj6 = obj6;
    }

    public void setObj7(String obj7) {
        this.obj7 = obj7;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public void setVerificationCode(String verificationCode) {
        this.verificationCode = verificationCode;
    }

    /**
     * Each field name doubles as its preference key and JSON property name. Renaming a field
     * changes the key, and values already stored under the old name are no longer read.
     */
    private String alias;
    private long birthday;
    private int category;
    private String channelId;
    private long createTime;
    private String headThumb;
    private int id;
    private String idCard;
    private int isIos;
    private int isOnline;
    private int kernel;
    private String name;
    private String obj1;
    private String obj2;
    private String obj3;
    private String obj4;
    private String obj5;
    private String obj6;
    private String obj7;
    private String password;
    private String phone;
    private String realName;
    private int sex;
    private int status;
    /**
     * When token is non-empty, init also writes it and uid explicitly under "token" and "uid".
     */
    private String token;
    private String uid;
    private long updateTime;
    private String verificationCode;
}
