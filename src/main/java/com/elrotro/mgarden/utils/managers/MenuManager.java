/*
 * Requests the home menu list in the background and hands it to the caller straight away. Each
 * menu's icon resolves to a file in the cache directory, named from its URL. Icons not yet on disk
 * are downloaded together, and once every download has ended with at least one success, the
 * singleton notifies its Observable observers. The cache directory comes from StorageManager's
 * platform bridge, so that bridge must be set before the first fetch returns.
 */
package com.elrotro.mgarden.utils.managers;

import com.badlogic.gdx.utils.Array;
import com.elrotro.mgarden.data.MenuResponse;
import com.elrotro.mgarden.utils.netutils.NetClient;
import com.elrotro.mgarden.utils.netutils.NetResult;
import com.elrotro.mgarden.utils.storage.StorageManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.UUID;

/**
 * The server's home menus. A fetch answers with the menus at once, each with the local path of
 * its icon when the icon is already downloaded; missing icons are downloaded in the background,
 * and when they are all done, observers are told so they fetch again.
 */
public class MenuManager extends Observable {
    private static final MenuManager instance = new MenuManager();

    public interface MenuCallback {
        void onMenus(Array<MenuResponse.Menu> menus);
    }

    public static MenuManager getInstance() {
        return instance;
    }

    private MenuManager() {
    }

    /** The callback runs on the render thread, and only when the server answered. */
    public void fetchMenus(final MenuCallback callback, String uid) {
        Map<String, String> params = new HashMap<String, String>();
        // A null uid is sent as an empty string rather than left out of the request.
        params.put("uid", uid == null ? "" : uid);
        NetClient.doPostBackground("myt_market/menuAction_getMenus.do", params, new NetClient.NetCallback<MenuResponse>() {
            @Override
            public void success(MenuResponse response) {
                Array<MenuResponse.Menu> menus = new Array<MenuResponse.Menu>();
                final Array<MenuResponse.Menu> missing = new Array<MenuResponse.Menu>();
                if (response.getList() != null) {
                    for (MenuResponse.Menu menu : response.getList()) {
                        menus.add(menu);
                        // Menus without an icon URL stay in the list but get no path and no
                        // download.
                        if (menu.getIconUrl() == null || menu.getIconUrl().length() == 0) continue;
                        File file = iconFile(menu.getIconUrl());
                        if (file.isFile()) {
                            menu.setIconSavePath(file.getAbsolutePath());
                        } else {
                            missing.add(menu);
                        }
                    }
                }
                // Downloads start before the callback runs, so the menus it receives still lack
                // paths for the missing icons; only a later fetch picks up the new files.
                downloadIcons(missing);
                callback.onMenus(menus);
            }
        });
    }

    /** Icons are cached by a name made from their URL, so a changed icon gets a new file. */
    static File iconFile(String url) {
        // nameUUIDFromBytes derives the same UUID from the same bytes, so one URL always maps to
        // one 32-character hex file name; getBytes uses the platform's default charset.
        String name = UUID.nameUUIDFromBytes(url.getBytes()).toString().replaceAll("-", "");
        return new File(StorageManager.getInstance().getPlatform().getCachePathBase() + "menu" + File.separator + name);
    }

    void downloadIcons(final Array<MenuResponse.Menu> menus) {
        if (menus.size == 0) return;
        // pending downloads, and how many of them brought an icon
        final int[] count = {menus.size, 0};
        for (final MenuResponse.Menu menu : menus) {
            NetClient.download(menu.getIconUrl(), iconFile(menu.getIconUrl()), new NetClient.DownloadCallback() {
                @Override
                public void onSuccess(File file) {
                    count[1]++;
                    done();
                }

                @Override
                public void onError(String msg) {
                    done();
                }

                @Override
                public void onCancelled() {
                    done();
                }

                // The downloads share one thread, so the count needs no lock. Without a new icon
                // nothing changed, and observers are not asked to fetch again.
                void done() {
                    if (--count[0] == 0 && count[1] > 0) {
                        setChanged();
                        // Observers receive the array of menus whose icons were missing, not the
                        // full menu list.
                        notifyObservers(menus);
                    }
                }
            });
        }
    }
}
