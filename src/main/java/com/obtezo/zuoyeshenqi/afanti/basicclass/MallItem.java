/*
 * Describes a mall goods entry that can be built from a JSON object, written to an Android Parcel,
 * and rebuilt from it. The JSON constructor reads nine keys in a fixed order. It stops at the
 * first key that is missing or has the wrong type and logs the error, so every field after that
 * one keeps its default. writeToParcel and the CREATOR's createMallItem move the same nine fields
 * in the same order, and the two sides must stay in step.
 */
package com.obtezo.zuoyeshenqi.afanti.basicclass;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import unnamed.AppLog;

public class MallItem implements Parcelable {
    private int goodsId;
    private String name;
    private int price;
    private String imageUrl;
    private String description;
    private int type;
    private int createTime;
    private int staleTime;
    private int availableNum;

    /**
     * createMallItem uses this empty constructor before it fills the fields from a parcel.
     */
    public MallItem() {
    }

    public MallItem(JSONObject jsonObject) {
        // org.json getInt and getString throw when a key is absent or cannot be converted. If
        // "price" is missing, goodsId and name are set, but price and every later field stay 0 or
        // null.
        try {
            this.goodsId = jsonObject.getInt("goods_id");
            this.name = jsonObject.getString("name");
            this.price = jsonObject.getInt("price");
            // The JSON key image_detail_store_url differs from the field name imageUrl.
            this.imageUrl = jsonObject.getString("image_detail_store_url");
            this.description = jsonObject.getString("description");
            this.type = jsonObject.getInt("type");
            this.createTime = jsonObject.getInt("create_time");
            this.staleTime = jsonObject.getInt("stale_time");
            this.availableNum = jsonObject.getInt("available_num");
        } catch (Exception e) {
            // The exception is logged and swallowed, so this constructor never fails on bad input.
            // A null jsonObject raises a NullPointerException on the first read, which this catch
            // also absorbs, and every field then stays at its default.
            AppLog.logVerbose("MallItem", "construcint from json: " + e.toString());
        }
    }

    // Getters and Setters
    public int getGoodsId() {
        return goodsId;
    }

    public void setGoodsId(int goodsId) {
        this.goodsId = goodsId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getCreateTime() {
        return createTime;
    }

    public void setCreateTime(int createTime) {
        this.createTime = createTime;
    }

    public int getStaleTime() {
        return staleTime;
    }

    public void setStaleTime(int staleTime) {
        this.staleTime = staleTime;
    }

    public int getAvailableNum() {
        return availableNum;
    }

    public void setAvailableNum(int availableNum) {
        this.availableNum = availableNum;
    }

    @Override
    public int describeContents() {
        // A return of 0 says the parcel carries no file descriptors or other special objects.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A Parcel stores values by position, not by name, so this order must match createMallItem
        // read for read. Adding or moving a field on one side only would shift every value after
        // it.
        dest.writeInt(goodsId);
        dest.writeString(name);
        dest.writeInt(price);
        dest.writeString(imageUrl);
        dest.writeString(description);
        dest.writeInt(type);
        dest.writeInt(createTime);
        dest.writeInt(staleTime);
        dest.writeInt(availableNum);
    }

    /**
     * Android looks for this public static field, which must be named CREATOR, when it rebuilds a
     * MallItem from a Parcel.
     */
    public static final Parcelable.Creator<MallItem> CREATOR = new Parcelable.Creator() {

        @Override
        public MallItem createFromParcel(Parcel source) {
            return createMallItem(source);
        }

        @Override
        public MallItem[] newArray(int size) {
            return createMallItemArray(size);
        }

        // This creator sits inside MallItem, so it can assign the private fields directly without
        // the setters.
        public MallItem createMallItem(Parcel source) {
            MallItem item = new MallItem();
            item.goodsId = source.readInt();
            item.name = source.readString();
            item.price = source.readInt();
            item.imageUrl = source.readString();
            item.description = source.readString();
            item.type = source.readInt();
            item.createTime = source.readInt();
            item.staleTime = source.readInt();
            item.availableNum = source.readInt();
            return item;
        }

        public MallItem[] createMallItemArray(int size) {
            // The returned array has the requested size, and every slot is null.
            return new MallItem[size];
        }

    };

}
