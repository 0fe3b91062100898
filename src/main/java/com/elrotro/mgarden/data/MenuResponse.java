/*
 * Wraps the home menu list of the reply in the common NetResult. Each Menu gives an icon address
 * and the address a tap opens, an isShow flag, a positionType with float x and y, a parentCheck
 * flag and iconSavePath. The bean only stores these values and interprets none of them.
 */
package com.elrotro.mgarden.data;

import com.elrotro.mgarden.utils.netutils.NetResult;

import java.util.List;

/**
 * The home-menu reply: icons placed on the home stage that open a page when tapped.
 */
public class MenuResponse extends NetResult {
    /**
     * Never initialised, so it is null rather than empty when the reply has no list.
     */
    private List<Menu> list;

    public List<Menu> getList() {
        return list;
    }

    public void setList(List<Menu> list) {
        this.list = list;
    }

    public static class Menu {
        private long id;
        private String iconUrl;
        private String clickUrl;
        /**
         * An int, not a boolean, kept as sent; any meaning of its values is decided by the code
         * that reads it.
         */
        private int isShow;
        private int positionType;
        /**
         * Floats, so positions may be fractional; whether they are pixels or proportions is not
         * decided here.
         */
        private float positionX;
        private float positionY;
        private boolean parentCheck;
        private String iconSavePath;

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public String getIconUrl() {
            return iconUrl;
        }

        public void setIconUrl(String iconUrl) {
            this.iconUrl = iconUrl;
        }

        public String getClickUrl() {
            return clickUrl;
        }

        public void setClickUrl(String clickUrl) {
            this.clickUrl = clickUrl;
        }

        public int getIsShow() {
            return isShow;
        }

        public void setIsShow(int isShow) {
            this.isShow = isShow;
        }

        public int getPositionType() {
            return positionType;
        }

        public void setPositionType(int positionType) {
            this.positionType = positionType;
        }

        public float getPositionX() {
            return positionX;
        }

        public void setPositionX(float positionX) {
            this.positionX = positionX;
        }

        public float getPositionY() {
            return positionY;
        }

        public void setPositionY(float positionY) {
            this.positionY = positionY;
        }

        public boolean isParentCheck() {
            return parentCheck;
        }

        public void setParentCheck(boolean parentCheck) {
            this.parentCheck = parentCheck;
        }

        public String getIconSavePath() {
            return iconSavePath;
        }

        public void setIconSavePath(String iconSavePath) {
            this.iconSavePath = iconSavePath;
        }
    }
}
