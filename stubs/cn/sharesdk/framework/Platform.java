// Stand-in for ShareSDK 3.x (not served by any registry): one share / sign-in platform (Wechat,
// WechatMoments, QQ). Nothing is sent anywhere; outcomes are delivered on the stand-in's own worker
// thread, as the SDK answers from its own thread, not the main one.
// - share(params): accepted and kept (ShareSDK.getShareLog()), then onComplete.
// - showUser(null): sign-in. It answers onCancel (not signed in) unless a test's own call set the
//   platform's user first: ShareSDK.setUser(Wechat.NAME, userId, userInfo). Then the platform is signed
//   in (isAuthValid, getDb().getUserId()) and onComplete gets a copy of userInfo.
// - removeAccount: signs out.
package cn.sharesdk.framework;


import java.util.HashMap;

public abstract class Platform {
    private static final int ACTION_USER_INFOR = 8;
    private static final int ACTION_SHARE = 9;

    private final String name;
    private final PlatformDb db = new PlatformDb();
    private volatile PlatformActionListener listener;
    private volatile boolean authValid;

    protected Platform(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public PlatformDb getDb() {
        return db;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    public boolean isAuthValid() {
        return authValid;
    }

    /**
     * removeCookie is ignored in this stub. In ShareSDK, removeAccount(true) also clears the
     * platform's stored cookies.
     */
    public void removeAccount(boolean removeCookie) {
        authValid = false;
        db.setUserId("");
    }

    public void share(ShareParams params) {
        HashMap<String, Object> record = new HashMap<String, Object>(params.toMap());
        record.put("platform", name);
        ShareSDK.recordShare(record);
        post(new Runnable() {
            @Override
            public void run() {
                PlatformActionListener l = listener;
                if (l != null) l.onComplete(Platform.this, ACTION_SHARE, new HashMap<String, Object>());
            }
        });
    }

    /**
     * The account argument is ignored in this stub. In ShareSDK, a non-null account asks for that
     * account's profile instead of the signed-in user's own.
     */
    public void showUser(String account) {
        final ShareSDK.User user = ShareSDK.userOf(name);
        post(new Runnable() {
            @Override
            public void run() {
                PlatformActionListener l = listener;
                if (user == null) {
                    if (l != null) l.onCancel(Platform.this, ACTION_USER_INFOR);
                    return;
                }
                db.setUserId(user.userId);
                authValid = true;
                if (l != null) l.onComplete(Platform.this, ACTION_USER_INFOR, new HashMap<String, Object>(user.info));
            }
        });
    }

    private static final java.util.concurrent.ExecutorService WORKER = java.util.concurrent.Executors.newSingleThreadExecutor();

    private static void post(Runnable r) {
        WORKER.execute(r);
    }

    public static class ShareParams {
        private final HashMap<String, Object> params;

        public ShareParams() {
            params = new HashMap<String, Object>();
        }

        public ShareParams(HashMap<String, Object> params) {
            this.params = new HashMap<String, Object>(params);
        }

        HashMap<String, Object> toMap() {
            return params;
        }

        public void setText(String text) {
            params.put("text", text);
        }

        public void setTitle(String title) {
            params.put("title", title);
        }

        public void setImageUrl(String imageUrl) {
            params.put("imageUrl", imageUrl);
        }

        public void setSiteUrl(String siteUrl) {
            params.put("siteUrl", siteUrl);
        }

        public String getSiteUrl() {
            Object siteUrl = params.get("siteUrl");
            return siteUrl == null ? null : String.valueOf(siteUrl);
        }

        public void setUrl(String url) {
            params.put("url", url);
        }

        public void setShareType(int shareType) {
            params.put("shareType", shareType);
        }
    }
}
