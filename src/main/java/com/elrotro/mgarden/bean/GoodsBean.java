/*
 * Carries one purchase request between activities as a Parcelable. The store page fills it through
 * the setters, writeToParcel flattens it into the intent extra, and CREATOR rebuilds it on the
 * receiving side. All fields travel, including the whole params map, so the receiver sees the same
 * store-link parameters.
 */
package com.elrotro.mgarden.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

/**
 * One goods item the store page asks to buy, handed to PayActivity in the "goods" extra. price is
 * in fen; params holds every non-empty query parameter of the store link.
 */
public class GoodsBean implements Parcelable {
    private String content;
    private String kernel_id;
    private String couponId;
    private HashMap<String, String> params;
    private String title;
    private int price;

    public GoodsBean() {
    }

    /**
     * Rebuilds the bean from a parcel; the reads must keep exactly the order and types of
     * writeToParcel, since a parcel holds no field names and a shift would put kernel_id into
     * content, and so on.
     */
    @SuppressWarnings("unchecked")
    protected GoodsBean(Parcel in) {
        content = in.readString();
        kernel_id = in.readString();
        couponId = in.readString();
        // The map travels as one Serializable, so its generic type is lost and must be cast back;
        // that is why the unchecked warning is suppressed.
        params = (HashMap<String, String>) in.readSerializable();
        title = in.readString();
        price = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(content);
        dest.writeString(kernel_id);
        dest.writeString(couponId);
        dest.writeSerializable(params);
        dest.writeString(title);
        dest.writeInt(price);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<GoodsBean> CREATOR = new Creator<GoodsBean>() {
        @Override
        public GoodsBean createFromParcel(Parcel in) {
            return new GoodsBean(in);
        }

        @Override
        public GoodsBean[] newArray(int size) {
            return new GoodsBean[size];
        }
    };

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getKernel_id() {
        return kernel_id;
    }

    public void setKernel_id(String kernel_id) {
        this.kernel_id = kernel_id;
    }

    public String getCouponId() {
        return couponId;
    }

    public void setCouponId(String couponId) {
        this.couponId = couponId;
    }

    public HashMap<String, String> getParams() {
        return params;
    }

    public void setParams(HashMap<String, String> params) {
        this.params = params;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }
}
