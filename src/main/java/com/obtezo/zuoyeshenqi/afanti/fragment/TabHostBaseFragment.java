package com.obtezo.zuoyeshenqi.afanti.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import unnamed.BaseFragment;
import unnamed.SkinChangeListener;
import unnamed.SkinManager;

abstract public class TabHostBaseFragment extends BaseFragment {

    protected View rootView;

    private ProgressDialog progressDialog;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState) {
        int layoutId = getLayoutId();
        inflateContent(layoutId, inflater, container);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        //refresh views
        if (getActivity() instanceof SkinChangeListener&&
                SkinManager.getInstance().isLoaded()) {
            SkinManager.getInstance().refreshViews((SkinChangeListener) getActivity());
        }
    }


    public void inflateContent(int resId, LayoutInflater inflater, ViewGroup container) {
        // The root view is created once per fragment instance and reused when the view is
        // recreated, so initViews and bindListeners run only once.
        if (rootView == null) {
            rootView = inflater.inflate(resId, container, false);
            initContent(rootView);
        }
        // A reused view may still be attached to its old container. Android refuses to add a view
        // that already has a parent, so it is detached first.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
    }

    protected final void initContent(View view) {
        // initViews must run first, because bindListeners uses the views it looks up.
        initViews(view);
        bindListeners();
    }

    /**
     * the layout resource id of this fragment
     */
    abstract protected int getLayoutId();

    /**
     * initialize the views for this fragment
     */
    abstract protected void initViews(View view);

    /**
     * bind listeners for this fragment
     */
    abstract protected void bindListeners();

    /**
     * Shows a spinner dialog with tips, reusing one dialog per fragment; nothing is shown while the
     * fragment has no activity or the activity is finishing.
     */
    public void showProgress(String tips) {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCanceledOnTouchOutside(false);
        }
        progressDialog.setMessage(tips);
        progressDialog.show();
    }

    public void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * called when the tab of this fragment is clicked; does nothing by default
     */
    public void refreshOnTabClick() {

    }

    /**
     * key press hook; not handled by default
     */
    public boolean onKeyEvent(int keyCode, KeyEvent event) {
        return false;
    }

}
