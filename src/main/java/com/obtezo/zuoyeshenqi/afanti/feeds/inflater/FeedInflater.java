/*
 * Turns paged feed responses into a flat list of row view types for a list adapter. Subclasses
 * prepare in setup, issue requests in loadPage and decode the payload in parse, and the
 * constructor runs setup and then loadPage at once. handleResponse checks the status, clears
 * viewTypes, rebuilds them through applyPage, notifies the callback and resets mode. The mode
 * field, set by loadMore or refresh before a request, decides whether the new page replaces or
 * extends the stored feeds.
 */
package com.obtezo.zuoyeshenqi.afanti.feeds.inflater;

import com.obtezo.zuoyeshenqi.afanti.feeds.entity.FeedBasicEntity;
import com.obtezo.zuoyeshenqi.afanti.feeds.entity.FeedCategoryEntity;
import com.obtezo.zuoyeshenqi.afanti.feeds.entity.FeedHomePage;
import com.obtezo.zuoyeshenqi.afanti.feeds.entity.FeedInfoEntity;

import java.util.ArrayList;
import java.util.List;

import unnamed.ApiResponse;
import unnamed.Logger;
import unnamed.PayResponseUtils;

public abstract class FeedInflater {
    private static final String TAG = "FeedInflater";
    public static int MODE_REFRESH = 1;
    public static int MODE_LOAD_MORE = 2;
    public static int MODE_INITIAL = 3;
    /**
     * A single category row goes before the feed at this zero-based index, so it appears after the
     * first five feeds that have basic data.
     */
    public static final int CATEGORY_INSERT_INDEX = 5;

    protected String[] params;
    private List<FeedInfoEntity> feedInfos;
    private List<FeedCategoryEntity> categories;
    public int mode = MODE_INITIAL;
    /**
     * Cursor taken from the last stored feed's show order after each applied page; it is "0"
     * before any page.
     */
    public String lastShowOrder = "0";
    public List<InflaterViewType> viewTypes = new ArrayList<>();
    public InflaterCallback callback;

    /**
     * Both calls run inside the superclass constructor, before the subclass's own field
     * initializers have run, so setup and loadPage cannot rely on fields those initializers set.
     */
    public FeedInflater(InflaterCallback callback, String... params) {
        this.callback = callback;
        this.params = params;
        setup();
        loadPage(this.params);
    }

    public abstract void setup();

    public void loadMore() {
        mode = MODE_LOAD_MORE;
        loadPage(params);
    }

    public void refresh() {
        mode = MODE_REFRESH;
        loadPage(params);
    }

    /**
     * A parsed meta status of 0 means success; only then, and only with non-null data, are the
     * view types cleared and rebuilt. Mode returns to MODE_INITIAL whatever the outcome, so a
     * later response that is not preceded by loadMore or refresh replaces the feeds.
     */
    public void handleResponse(String response) {
        if (response == null && callback != null) {
            callback.onLoadFailed();
        }
        ApiResponse meta = PayResponseUtils.parseMeta(response);
        if (meta != null && meta.getStatus() == 0) {
            String juniorData = PayResponseUtils.getData(response);
            if (juniorData != null) {
                if (viewTypes != null) {
                    // applyPage only appends to viewTypes, so without this clear the rows of the
                    // previous page would repeat.
                    viewTypes.clear();
                }
                FeedHomePage feedHomePage = parse(juniorData);
                applyPage(feedHomePage);
                if (callback != null) {
                    callback.onDataLoaded();
                }
            }
        } else {
            callback.onLoadFailed();
        }
        mode = MODE_INITIAL;
    }


    /**
     * Expects a non-null page with a non-null feed list. A refresh keeps the categories from
     * earlier pages, and every other mode takes the page's category list. setLoadEnd(true) is sent
     * for an empty page. Types are then regenerated for the whole stored list: layout types 1 to 4
     * map to their templates, any other value to Default, and a feed without basic data gets no
     * row. Example: seven feeds with categories present give eight rows, with the category row at
     * position five.
     */
    public void applyPage(FeedHomePage page) {
        if (mode != MODE_REFRESH) {
            categories = page.getCategoryList();
        }
        if (page.getFeedinfoList().size() > 0) {
            callback.setLoadEnd(false);
        } else {
            callback.setLoadEnd(true);
        }
        // in refresh mode the new page is appended to the feeds already loaded
        if (mode == MODE_REFRESH && feedInfos != null) {
            feedInfos.addAll(page.getFeedinfoList());
        } else {
            feedInfos = page.getFeedinfoList();
        }
        if (feedInfos != null && feedInfos.size() > 0) {
            for (int i = 0; i < feedInfos.size(); i++) {
                if (i == CATEGORY_INSERT_INDEX && categories != null && categories.size() > 0) {
                    viewTypes.add(InflaterViewType.CategoryListTemplate);
                }
                FeedBasicEntity feed = feedInfos.get(i).getFeedBasicEntity();
                if (feed != null) {
                    switch (feed.getLayoutType()) {
                        case 1:
                            viewTypes.add(InflaterViewType.LeftRightTemplate);
                            break;
                        case 2:
                            viewTypes.add(InflaterViewType.UpDownTripleTemplate);
                            break;
                        case 3:
                            viewTypes.add(InflaterViewType.UpDownSingleTemplate);
                            break;
                        case 4:
                            viewTypes.add(InflaterViewType.SpecialTemplate);
                            break;
                        default:
                            viewTypes.add(InflaterViewType.Default);
                            break;
                    }
                }
            }
            Logger.logDebug(TAG, "feed info list size " + feedInfos.size() + " homepage list size " + viewTypes.size());
            // The cursor changes only when the stored list is non-empty, so an empty page that
            // replaces the feeds leaves the previous lastShowOrder in place.
            FeedBasicEntity lastFeed = feedInfos.get(feedInfos.size() - 1).getFeedBasicEntity();
            if (lastFeed != null) {
                lastShowOrder = lastFeed.getShowOrder();
            }
        }
    }

    public int getItemCount() {
        if (viewTypes != null) {
            return viewTypes.size();
        }
        return 0;
    }

    public List<InflaterViewType> getViewTypes() {
        return viewTypes;
    }

    public void setViewTypes(List<InflaterViewType> viewTypes) {
        this.viewTypes = viewTypes;
    }

    public List<FeedCategoryEntity> getCategories() {
        return categories;
    }

    public List<FeedInfoEntity> getFeedInfos() {
        return feedInfos;
    }

    public abstract void loadPage(String... params);

    protected abstract FeedHomePage parse(String response);

    public enum InflaterViewType {
        RequestFailure, Requesting, Default, HeaderTemplate, FooterTemplate, LeftRightTemplate, UpDownSingleTemplate, UpDownTripleTemplate, SpecialTemplate, CategoryListTemplate
    }

    public interface InflaterCallback {
        void onDataLoaded();

        void setLoadEnd(boolean loadEnd);

        void onLoadFailed();
    }
}
