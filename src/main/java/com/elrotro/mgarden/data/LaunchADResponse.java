/*
 * Wraps the one launch ad of the reply in the common NetResult; info stays null when the reply
 * carries none, because the field has no default.
 */
package com.elrotro.mgarden.data;

import com.elrotro.mgarden.utils.netutils.NetResult;

/**
 * The launch-ad reply: an image shown full screen for a few seconds before the start video.
 */
public class LaunchADResponse extends NetResult {
    private LaunchADInfo info;

    public LaunchADInfo getInfo() {
        return info;
    }

    public void setInfo(LaunchADInfo info) {
        this.info = info;
    }

    /**
     * Describes the ad: the image address, the address a tap opens, and two ints, open_mode and
     * show_time, which are only stored here, plus localPath.
     */
    public static class LaunchADInfo {
        /**
         * Kept as a String, while PopupADInfo keeps its id as a long, so ids of the two ad kinds
         * cannot share one type.
         */
        private String id;
        private String img_url;
        private String ad_url;
        private int open_mode;
        private int show_time;
        private String localPath;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getImg_url() {
            return img_url;
        }

        public void setImg_url(String img_url) {
            this.img_url = img_url;
        }

        public String getAd_url() {
            return ad_url;
        }

        public void setAd_url(String ad_url) {
            this.ad_url = ad_url;
        }

        public int getOpen_mode() {
            return open_mode;
        }

        public void setOpen_mode(int open_mode) {
            this.open_mode = open_mode;
        }

        public int getShow_time() {
            return show_time;
        }

        public void setShow_time(int show_time) {
            this.show_time = show_time;
        }

        public String getLocalPath() {
            return localPath;
        }

        public void setLocalPath(String localPath) {
            this.localPath = localPath;
        }
    }
}
