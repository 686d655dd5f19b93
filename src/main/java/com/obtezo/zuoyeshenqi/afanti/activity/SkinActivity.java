/*
 * Shows a pull-to-refresh grid of skins that are loaded page by page from the server through a
 * PullRefreshController. setupLoader wires the grid, the error button, a request builder, a
 * response parser and an adapter factory into the controller, then starts a refresh. onResume
 * starts another refresh from the top each time the screen returns, and onDestroy cancels
 * outstanding requests. Paging sends the id of the last loaded skin as a cursor. Every parsed
 * response also starts a background pass that hands the fresh skin list to
 * SkinManager.cleanOldSkins.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageButton;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;

import java.util.ArrayList;

import org.json.JSONException;

import unnamed.FormRequest;
import unnamed.BackgroundExecutor;
import unnamed.PullRefreshController;
import unnamed.Logger;
import unnamed.SkinAdapter;
import unnamed.SkinInfo;
import unnamed.SkinManager;

public class SkinActivity extends BackActionBarActivity {

    PullToRefreshGridView skinGrid;
    ImageButton errorButton;
    private PullRefreshController<SkinInfo> skinLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarAsBack("皮肤");
        initViews();
        setupLoader();
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, so the first showing asks for a refresh both
        // here and at the end of setupLoader.
        skinGrid.setRefreshing(PullToRefreshBase.Mode.PULL_FROM_START);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers the case where setupLoader never ran.
        if (skinLoader != null) {
            skinLoader.cancelRequests();
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_my_skin;
    }

    public void openRegister() {
        startActivity(new Intent(this, RegisterActivity.class));
    }

    private void initViews() {
        skinGrid = (PullToRefreshGridView) findViewById(R.id.grvSkin);
        errorButton = (ImageButton) findViewById(R.id.imbLoadSkinError);
        errorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry: hides the error button, shows the grid again and pulls from the start,
                // which reloads from the first page.
                errorButton.setVisibility(View.GONE);
                skinGrid.setVisibility(View.VISIBLE);
                skinGrid.setRefreshing(PullToRefreshBase.Mode.PULL_FROM_START);
            }
        });
    }

    private void setupLoader() {
        // BOTH allows pulling from the start to reload and pulling from the end to fetch the next
        // page.
        skinGrid.setMode(PullToRefreshBase.Mode.BOTH);
        skinLoader = new PullRefreshController<>(skinGrid);
        skinLoader.setErrorView(errorButton);
        skinLoader.setListLoader(new PullRefreshController.DataListLoader<SkinInfo>() {
            @Override
            public void configureRequest(FormRequest.Builder builder, int nextPage) {
                builder.setUrl(ObtezoUtils.apiBaseUrl + "/get_app_skin_info/");
                builder.addCommonParams();
                ArrayList<SkinInfo> loadedSkins = skinLoader.getDataList();
                // A full reload is chosen for page 1 or when nothing is loaded yet; it sends
                // skin_info_id 0 with type 1. Otherwise the id of the last loaded skin goes out
                // with type 2. For example, with skins of ids 9, 7 and 5 loaded and nextPage 2,
                // the request carries skin_info_id 5 and type 2.
                boolean refreshAll = (nextPage == 1) || (loadedSkins == null) || (loadedSkins.isEmpty());
                builder.putLongParam("skin_info_id", refreshAll ? 0 : loadedSkins.get(loadedSkins.size() - 1).getSkinInfoId());
                builder.putIntParam("type", refreshAll ? 1 : 2);
            }

            @Override
            public ArrayList<SkinInfo> parseList(String responseJson, int nextPage) {
                // Stays null, and is returned as null, when parsing throws.
                ArrayList<SkinInfo> resultList = null;
                try {
                    resultList = SkinInfo.parseSkinList(responseJson);
                    // The background task parses the response a second time, so the list given to
                    // cleanOldSkins is a separate object from the one returned to the controller.
                    BackgroundExecutor.runOnBackground(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                SkinManager.getInstance().cleanOldSkins(SkinInfo.parseSkinList(responseJson));
                            } catch (JSONException e) {
                                Logger.logVerbose("SkinManager", "Skin init occur error: " + e.toString());
                            }
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return resultList;
            }
        });
        skinLoader.setLoadStatusListener(new PullRefreshController.LoadStatusListener<SkinInfo>() {
            // The total count is not used here; only the adapter factory matters.
            @Override
            public void onLoadStatus(int totalNum) {
            }

            @Override
            public BaseAdapter createAdapter(ArrayList<SkinInfo> dataList) {
                return new SkinAdapter(dataList, SkinActivity.this);
            }
        });

        // Starts the first load as soon as the controller is fully configured.
        skinGrid.setRefreshing(PullToRefreshBase.Mode.PULL_FROM_START);
    }
}
