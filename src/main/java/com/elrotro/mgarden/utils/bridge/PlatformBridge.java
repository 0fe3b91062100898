package com.elrotro.mgarden.utils.bridge;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Input;
import com.elrotro.mgarden.utils.netutils.ShareResult;
import com.elrotro.mgarden.utils.netutils.UserInfo;
import com.elrotro.mgarden.utils.video.VideoPlayer;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the game asks of the platform it runs on. The game reaches it through
 * StorageManager.getInstance().getPlatform(); on Android it is AndroidPlatformBridge.
 */
public interface PlatformBridge {

    /** Receives a third-party sign-in: the profile fields and the server's login reply. */
    interface LoginCallback {
        void onLoginSuccess(HashMap<String, String> info, String responseJson);
    }

    void setKeepScreenOn(boolean keepScreenOn);

    VideoPlayer createVideoPlayer();

    void showDatePicker(String title, String messageText, Input.TextInputListener listener);

    int getVersionCode();

    String getVersionName();

    String getPlatformName();

    void openCourseCenter(Application application, String type);

    void openFavorable(Application application);

    void dispose();

    String getClassPathBase();

    String getCachePathBase();

    void saveUserInfo(UserInfo userInfo);

    void startGameActivity(String classId);

    void startGameActivityWithLevel(String classId, int pyLevel);

    boolean isWifiConnected();

    void installApk(File filePath);

    void setScreenBrightness(Application application, int value);

    int getScreenBrightness(Application application);

    String getPackageName();

    String getChannel();

    String getDeviceId();

    String getDeviceIdFallback();

    void syncUpdateRecords(List<Map<String, String>> chMapList, List<Map<String, String>> classMapList);

    Map<String, List<Map<String, String>>> loadUpdateRecords(String uid);

    void recordChapterStudy(String uid, String classId, long startTime, long correctStars);

    boolean isH5PreloadReady2();

    void openUrl(Application application, String url);

    void openUrlInBrowser(String url);

    void openMessageCenter(Application application);

    void openWeixinCourse(Application application);

    void openMessageCenterUrl(Application application, String messageUrl);

    void trackEvent(Application application, String umengEventKey, Map<String, String> kvPairs);

    void openJournal(Application application);

    boolean hasWechatInstalled(Application application);

    boolean loginWithWechat(Application application);

    boolean invokeLauncherCallback(Application application, LoginCallback callback);

    boolean isDebugMode();

    boolean isEmbedded();

    void openCoupon(Application application);

    int getAvailableStorageMb();

    String getServerHost();

    void checkAppUpdate(Application application, boolean feedback);

    boolean isH5PreloadReady(Application application);

    boolean logoutAllPlatforms(Application application);

    boolean launchStoryApp(Application application);

    boolean requestPermissionsOnce(Application application);

    boolean isShareReady(Application application);

    void openShareDialog(Application application, String coinShopUrl);

    void shareToPlatform(Application application, ShareResult shareResult);
}
