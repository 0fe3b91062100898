/*
 * Plain beans that fastjson maps to and from the class and video list replies. Each list reply
 * extends NetResult, so it also carries result and description. A list reply holds its entries
 * plus a PageInfo telling whether more pages follow, and the class reply adds the common packages.
 * Int fields stay 0 when a key is absent, so a missing is_pay reads as not bought and a missing
 * update flag as up to date.
 */
package com.elrotro.mgarden.utils.netutils;

import java.util.List;

/**
 * Replies of the class and video list requests (ClassApi) and the entries they carry. Field names
 * are the JSON keys, so fastjson fills the beans and writes them back for the local cache.
 */
public class ClassResult extends NetResult {

    /** One page of lessons, plus the common package every lesson game needs. */
    public static class ClassListResult extends ClassResult {
        /**
         * Stays null when the reply has no list key, so callers must check before iterating.
         */
        private List<ClassInfo> list;
        private PageInfo page;
        /**
         * A list, although each element is a CommonInfo carrying exactly a lesson's download
         * fields.
         */
        private List<CommonInfo> common;

        public List<ClassInfo> getList() {
            return list;
        }

        public void setList(List<ClassInfo> list) {
            this.list = list;
        }

        public PageInfo getPage() {
            return page;
        }

        public void setPage(PageInfo page) {
            this.page = page;
        }

        public List<CommonInfo> getCommon() {
            return common;
        }

        public void setCommon(List<CommonInfo> common) {
            this.common = common;
        }
    }

    /** One page of videos. */
    public static class VideoListResult extends ClassResult {
        private List<VideoInfo> list;
        private PageInfo page;

        public List<VideoInfo> getList() {
            return list;
        }

        public void setList(List<VideoInfo> list) {
            this.list = list;
        }

        public PageInfo getPage() {
            return page;
        }

        public void setPage(PageInfo page) {
            this.page = page;
        }
    }

    public static class PageInfo {
        private int currentPage;
        private boolean hasNextPage;

        public int getCurrentPage() {
            return currentPage;
        }

        public void setCurrentPage(int currentPage) {
            this.currentPage = currentPage;
        }

        /**
         * The getter is named isHasNextPage so the bean property stays hasNextPage, matching the
         * JSON key.
         */
        public boolean isHasNextPage() {
            return hasNextPage;
        }

        public void setHasNextPage(boolean hasNextPage) {
            this.hasNextPage = hasNextPage;
        }
    }

    /**
     * A lesson game: its zip (assets and dex) and its dex alone. An update flag of 1 means the
     * installed copy is out of date; is_pay 1 means bought.
     */
    public static class ClassInfo {
        /**
         * Fields keep the JSON keys' underscores, and so do the getters and setters (getPkg_name),
         * so fastjson matches each property to its key.
         */
        private String pkg_name;
        private int is_pay;
        private String zip_url;
        /**
         * Versions are kept as strings exactly as the server sends them; nothing here parses them
         * as numbers.
         */
        private String zip_version;
        /**
         * The zip and the dex have separate update flags, so either part can be out of date while
         * the other is current.
         */
        private int zip_update;
        private String dex_url;
        private String dex_version;
        private int dex_update;

        public String getPkg_name() {
            return pkg_name;
        }

        public void setPkg_name(String pkg_name) {
            this.pkg_name = pkg_name;
        }

        public int getIs_pay() {
            return is_pay;
        }

        public void setIs_pay(int is_pay) {
            this.is_pay = is_pay;
        }

        public String getZip_url() {
            return zip_url;
        }

        public void setZip_url(String zip_url) {
            this.zip_url = zip_url;
        }

        public String getZip_version() {
            return zip_version;
        }

        public void setZip_version(String zip_version) {
            this.zip_version = zip_version;
        }

        public int getZip_update() {
            return zip_update;
        }

        public void setZip_update(int zip_update) {
            this.zip_update = zip_update;
        }

        public String getDex_url() {
            return dex_url;
        }

        public void setDex_url(String dex_url) {
            this.dex_url = dex_url;
        }

        public String getDex_version() {
            return dex_version;
        }

        public void setDex_version(String dex_version) {
            this.dex_version = dex_version;
        }

        public int getDex_update() {
            return dex_update;
        }

        public void setDex_update(int dex_update) {
            this.dex_update = dex_update;
        }
    }

    /** A video: the mp4 url and its cover. update 1 means the downloaded copy is out of date. */
    public static class VideoInfo {
        private String pkg_name;
        private int is_pay;
        /**
         * A video has a single file, so these keys lack the zip_ and dex_ prefixes; class_cover
         * holds the cover image's address.
         */
        private String url;
        private String version;
        private int update;
        private String class_cover;

        public String getPkg_name() {
            return pkg_name;
        }

        public void setPkg_name(String pkg_name) {
            this.pkg_name = pkg_name;
        }

        public int getIs_pay() {
            return is_pay;
        }

        public void setIs_pay(int is_pay) {
            this.is_pay = is_pay;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getVersion() {
            return version;
        }

        public void setVersion(String version) {
            this.version = version;
        }

        public int getUpdate() {
            return update;
        }

        public void setUpdate(int update) {
            this.update = update;
        }

        public String getClass_cover() {
            return class_cover;
        }

        public void setClass_cover(String class_cover) {
            this.class_cover = class_cover;
        }
    }

    /** The common package (classes/common), the shared dex the lesson games run on: a lesson's download fields. */
    public static class CommonInfo extends ClassInfo {
    }
}
