/*
 * Wraps the saved practice questions in a single datas field so the stored JSON maps straight onto
 * it.
 */
package com.obtezo.zuoyeshenqi.afanti.practice.pojo;

import java.util.List;

/**
 * The questions of an unfinished practice as saved locally ("{datas:[...]}").
 */
public class PracticeDatasPojo {
    public List<PracticeItemPojo> datas;
}
