/*
 * Response shapes for user requests, each extending NetResult with fields specific to its
 * endpoint. LoginResult carries a full UserInfo profile plus several lists of string maps.
 * RegisterResult and ResetPwdResult carry only a uid and a token, and UpdateInfoResult carries the
 * is_init_account flag.
 */
package com.elrotro.mgarden.utils.netutils;

import java.util.List;
import java.util.Map;

public class UserResult extends NetResult {
    /**
     * The accessor names keep the underscore, so the property name stays is_init_account rather
     * than a camel-case form.
     */
    public static class LoginResult extends UserResult {

        private List<Map<String, String>> ch;
        private List<Map<String, String>> cls;
        /**
         * This is a complete UserInfo, the same type that UserInfo.init accepts to persist and
         * publish a profile.
         */
        private UserInfo info;
        private int is_init_account;
        private List<Map<String, String>> level;

        public List<Map<String, String>> getCh() {
            return ch;
        }

        public List<Map<String, String>> getCls() {
            return cls;
        }

        public UserInfo getInfo() {
            return info;
        }

        public int getIs_init_account() {
            return is_init_account;
        }

        public List<Map<String, String>> getLevel() {
            return level;
        }

        public void setCh(List<Map<String, String>> ch) {
            this.ch = ch;
        }

        public void setCls(List<Map<String, String>> cls) {
            this.cls = cls;
        }

        public void setInfo(UserInfo info) {
            this.info = info;
        }

        public void setIs_init_account(int is_init_account) {
            this.is_init_account = is_init_account;
        }

        public void setLevel(List<Map<String, String>> level) {
            this.level = level;
        }

    }

    /**
     * Its uid and token are plain fields with no empty-string fallback, unlike UserInfo's getters.
     */
    public static class RegisterResult extends UserResult {

        public String getToken() {
            return token;
        }

        public String getUid() {
            return uid;
        }

        public void setToken(String token) {
            this.token = token;
        }

        public void setUid(String uid) {
            this.uid = uid;
        }

        private String token;
        private String uid;
    }

    /**
     * Same two fields as RegisterResult, kept as a separate type so each endpoint's callback is
     * typed on its own.
     */
    public static class ResetPwdResult extends UserResult {
        public String getToken() {
            return token;
        }

        public String getUid() {
            return uid;
        }

        public void setToken(String token) {
            this.token = token;
        }

        public void setUid(String uid) {
            this.uid = uid;
        }

        private String token;
        private String uid;
    }

    /**
     * Carries only the is_init_account flag, named the same way as in LoginResult.
     */
    public static class UpdateInfoResult extends UserResult {
        private int is_init_account;

        public int getIs_init_account() {
            return is_init_account;
        }

        public void setIs_init_account(int is_init_account) {
            this.is_init_account = is_init_account;
        }
    }
}
