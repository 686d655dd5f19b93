/*
 * newInstance stores the answer url in the arguments bundle, and onCreateView builds a full-size
 * ImageView in code and loads that url into it through BitmapUtil's cache, so the page needs no
 * layout file.
 */
package com.obtezo.zuoyeshenqi.afanti.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import unnamed.BitmapUtil;

/**
 * One page of a textbook's answers: the answer image at the url it was made with.
 */
public class HomeworkAnswerDetailFragment extends Fragment {

    private static final String ARG_ANSWER_URL = "answer_url";

    /**
     * Use this factory rather than the constructor: onCreateView reads the url from the arguments,
     * which are null otherwise.
     */
    public static HomeworkAnswerDetailFragment newInstance(String answerUrl) {
        HomeworkAnswerDetailFragment fragment = new HomeworkAnswerDetailFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ANSWER_URL, answerUrl);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ImageView imageView = new ImageView(getContext());
        // FIT_CENTER keeps the whole answer page visible at its own aspect ratio.
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        BitmapUtil.displayImageCached(imageView, getArguments().getString(ARG_ANSWER_URL), true);
        return imageView;
    }
}
