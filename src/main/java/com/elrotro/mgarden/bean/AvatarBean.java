/*
 * Adds one value to the common result and description: the portrait's address, read through
 * getHeadPortraitUrl.
 */
package com.elrotro.mgarden.bean;

/** Reply of portraitAction_updateMarketPortrait.do: the address of the uploaded head portrait. */
public class AvatarBean extends BResponceBean {
    private String headPortraitUrl;

    public String getHeadPortraitUrl() {
        return headPortraitUrl;
    }

    public void setHeadPortraitUrl(String headPortraitUrl) {
        this.headPortraitUrl = headPortraitUrl;
    }
}
