/*
 * Holds one word, its explanation, a numeric id and a collected flag, and carries them between
 * screens as a Parcelable; CREATOR rebuilds an entity from a parcel that writeToParcel wrote.
 */
package com.obtezo.zuoyeshenqi.afanti.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An English word with its explanation, as the dictionary and the word collection hold it;
 * collected is 1 while the word is in the user's collection. Parcelable: the word screens hand it
 * on as the SEARCH_WORD extra, which the search screen reads with getParcelableExtra.
 */
public class EnglishWordEntity implements Parcelable {

    /**
     * Only set from a parcel by CREATOR; a word built with the constructor keeps 0.
     */
    private long id;
    private String word;
    private String explain;
    private int collected;

    public EnglishWordEntity(String word, String explain) {
        this.word = word;
        this.explain = explain;
    }

    /**
     * The id of the word in the user's collection (the paging cursor of the collection list).
     */
    public long getId() {
        return id;
    }

    public String getWord() {
        return word;
    }

    public String getExplain() {
        return explain;
    }

    public int getCollected() {
        return collected;
    }

    public void setCollected(int collected) {
        this.collected = collected;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order id, word, explain, collected must match the read order in
        // createFromParcel, or every field after the first mismatch comes back shifted.
        dest.writeLong(id);
        dest.writeString(word);
        dest.writeString(explain);
        dest.writeInt(collected);
    }

    public static final Creator<EnglishWordEntity> CREATOR = new Creator<EnglishWordEntity>() {
        @Override
        public EnglishWordEntity createFromParcel(Parcel source) {
            // The id is read first and kept aside because the constructor takes word and explain,
            // which follow it in the parcel; Java evaluates the two readString calls left to
            // right, so the first one is the word.
            long id = source.readLong();
            EnglishWordEntity entity = new EnglishWordEntity(source.readString(), source.readString());
            entity.id = id;
            entity.collected = source.readInt();
            return entity;
        }

        @Override
        public EnglishWordEntity[] newArray(int size) {
            return new EnglishWordEntity[size];
        }
    };
}
