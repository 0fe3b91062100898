/*
 * Serves both as a network reply and as an intent extra. As a reply it is filled through the
 * setters; as a Parcelable it flattens the inherited result and description together with its own
 * five fields. writeToParcel and the Parcel constructor form a pair, so CREATOR rebuilds an equal
 * bean on the receiving side.
 */
package com.elrotro.mgarden.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.elrotro.mgarden.bean.BResponceBean;

/**
 * Reply of gameAction_getPopupWindow.do: a prize or promotion picture (imgUrl) and where a tap
 * leads (url; openMode 0 or 2 opens it in the app, anything else in the browser). saveImgPath
 * and uid are filled in on the device. A NetResult through BResponceBean, so both the game's
 * NetClient and the Android JsonCallback can read it.
 */
public class PrizeBean extends BResponceBean implements Parcelable {
    private int openMode;
    private String url;
    private String imgUrl;
    private String saveImgPath;
    private String uid;

    public PrizeBean() {
    }

    /**
     * Restores the inherited result and description through their setters first, then the bean's
     * own fields; the order must match writeToParcel exactly, since a parcel keeps no field names.
     */
    protected PrizeBean(Parcel in) {
        setResult(in.readInt());
        setDescription(in.readString());
        openMode = in.readInt();
        url = in.readString();
        imgUrl = in.readString();
        saveImgPath = in.readString();
        uid = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Because the inherited fields are written too, the receiving side can still read the
        // reply's result and description after the trip.
        dest.writeInt(getResult());
        dest.writeString(getDescription());
        dest.writeInt(openMode);
        dest.writeString(url);
        dest.writeString(imgUrl);
        dest.writeString(saveImgPath);
        dest.writeString(uid);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this static field to rebuild the bean; newArray only sizes an empty array.
     */
    public static final Creator<PrizeBean> CREATOR = new Creator<PrizeBean>() {
        @Override
        public PrizeBean createFromParcel(Parcel in) {
            return new PrizeBean(in);
        }

        @Override
        public PrizeBean[] newArray(int size) {
            return new PrizeBean[size];
        }
    };

    public int getOpenMode() {
        return openMode;
    }

    public void setOpenMode(int openMode) {
        this.openMode = openMode;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public String getSaveImgPath() {
        return saveImgPath;
    }

    public void setSaveImgPath(String saveImgPath) {
        this.saveImgPath = saveImgPath;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }
}
