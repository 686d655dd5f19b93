package com.obtezo.zuoyeshenqi.afanti.entity;

import java.io.Serializable;

/**
 * An English word with its explanation, as the dictionary and the word collection hold it;
 * collected is 1 while the word is in the user's collection.
 */
public class EnglishWordEntity implements Serializable {
    private static final long serialVersionUID = 1L;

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
}
