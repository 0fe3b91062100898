/*
 * Wraps the coupon list of the reply in the common NetResult, so callers check the result code
 * before reading getList. Each CouponBean pairs the server's id and coupon_id with the image
 * address, the isGet flag and the user's uid.
 */
package com.elrotro.mgarden.data;

import com.elrotro.mgarden.utils.netutils.NetResult;

import java.util.List;

/**
 * The coupon-activity reply: the coupons offered to the user. A coupon_id of -1 is an activity
 * image with nothing to claim.
 */
public class ActivityResponse extends NetResult {
    /**
     * Never initialised, so it is null rather than empty when the reply has no list, and callers
     * need a null check as well as an empty check.
     */
    private List<CouponBean> list;

    public List<CouponBean> getList() {
        return list;
    }

    public void setList(List<CouponBean> list) {
        this.list = list;
    }

    public static class CouponBean {
        private long id;
        /**
         * An int, unlike id, which is a long; the -1 of an image-only entry is tested on this
         * field.
         */
        private int coupon_id;
        private String img_url;
        private int isGet;
        private String uid;
        private String localImgPath;

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public int getCoupon_id() {
            return coupon_id;
        }

        public void setCoupon_id(int coupon_id) {
            this.coupon_id = coupon_id;
        }

        public String getImg_url() {
            return img_url;
        }

        public void setImg_url(String img_url) {
            this.img_url = img_url;
        }

        public int getIsGet() {
            return isGet;
        }

        public void setIsGet(int isGet) {
            this.isGet = isGet;
        }

        public String getUid() {
            return uid;
        }

        public void setUid(String uid) {
            this.uid = uid;
        }

        public String getLocalImgPath() {
            return localImgPath;
        }

        public void setLocalImgPath(String localImgPath) {
            this.localImgPath = localImgPath;
        }
    }
}
