/*
 * Drives a pull-to-refresh list. Pulling down or calling refresh starts a LOAD_REFRESH request;
 * pulling up starts LOAD_MORE once items exist. requestData builds a FormRequest through whichever
 * loader is set and sends it through NetworkManager tagged with this controller; both the success
 * and error callbacks feed handleResult. handleResult reads a status, replaces or extends
 * dataList, asks the status listener for an adapter when needed, and picks the content, empty or
 * error view through refreshViewState. The loading flag allows one request at a time and is
 * cleared only when a result arrives, so a loader must be set before the first pull or refresh.
 */
package unnamed;

import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;

import java.util.ArrayList;

public class PullRefreshController<T> {

    /**
     * Gets every non-zero status and must build the adapter. handleResult throws
     * NullPointerException when an adapter is needed and no listener is set.
     */
    public interface LoadStatusListener<T> {
        public void onLoadStatus(int status);

        public BaseAdapter createAdapter(ArrayList<T> list);
    }

    /**
     * The status for this loader is read from the raw response by ResponseDecoder.getFirstStatus
     * before parseList is called.
     */
    public interface DataListLoader<T> {
        public void configureRequest(FormRequest.Builder builder, int loadType);

        public ArrayList<T> parseList(String response, int loadType);
    }

    /**
     * The status for this loader is the meta code of the parsed ListResponse. A null result or
     * missing meta leaves the status at -1, which counts as a failed load.
     */
    public interface DataAccessor<T> {
        public void configureRequest(FormRequest.Builder builder, int loadType);

        public ListResponse<T> parseResult(String response, int loadType);
    }

    public static final int LOAD_REFRESH = 1;
    public static final int LOAD_MORE = 2;

    /**
     * A null response marks a network error.
     */
    class LoadResult {
        public int loadType;
        public String response;

        LoadResult(int loadType, String response) {
            this.loadType = loadType;
            this.response = response;
        }
    }

    private PullToRefreshAdapterViewBase refreshView;
    private BaseAdapter adapter;
    private ArrayList<T> dataList;
    private View contentView;
    private View errorView;
    private View emptyView;

    private DataListLoader<T> listLoader;
    private DataAccessor<T> pagedLoader;
    private LoadStatusListener<T> loadStatusListener;

    private boolean loading;

    /**
     * Created the first time loading is enabled and kept after that; passing false does not remove
     * it.
     */
    private AutoLoadMoreListener loader;

    public PullRefreshController(PullToRefreshAdapterViewBase refreshView) {
        if (refreshView == null) {
            throw new NullPointerException("refreshView should not be null");
        }

        this.refreshView = refreshView;
        // Until setContentView is called, the list view itself is the content view.
        this.contentView = refreshView;

        setupRefresh();
    }

    private void setupRefresh() {

        refreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<AbsListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<AbsListView> refreshView) {
                if (!loading) {
                    requestData(LOAD_REFRESH);
                }
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<AbsListView> refreshView) {
                if (!loading) {
                    // With no items yet there is nothing to append to, so pulling up reloads from
                    // the start.
                    if (dataList != null && dataList.size() > 0) {
                        requestData(LOAD_MORE);
                    } else {
                        requestData(LOAD_REFRESH);
                    }
                }
            }
        });
    }

    public void setLoaderEnabled(boolean enabled) {
        if (enabled && loader == null) {
            loader = new AutoLoadMoreListener(refreshView);
        }
    }

    /**
     * Only resets the auto-load-more listener; queued network requests are left alone, and
     * cancelRequests is the call that cancels them.
     */
    public void cancelLoad() {
        if (loader != null) {
            loader.resetLoadMore();
        }
    }

    public ArrayList<T> getDataList() {
        return dataList;
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
    }

    public void setErrorView(View errorView) {
        this.errorView = errorView;
    }

    public void setContentView(View contentView) {
        this.contentView = contentView;
    }


    public void setListLoader(DataListLoader<T> listLoader) {
        this.listLoader = listLoader;
    }

    public void setPagedLoader(DataAccessor<T> pagedLoader) {
        this.pagedLoader = pagedLoader;
    }

    public void setLoadStatusListener(LoadStatusListener<T> loadStatusListener) {
        this.loadStatusListener = loadStatusListener;
    }


    public void showErrorView() {

        if (refreshView != null) {

            // When a content view is set it is hidden in place of the list view. The empty view is
            // hidden only when an error view exists to replace it.
            if (contentView != null) {
                contentView.setVisibility(View.GONE);
            } else {
                refreshView.setVisibility(View.GONE);
            }

            if (errorView != null) {
                errorView.setVisibility(View.VISIBLE);

                if (emptyView != null) {
                    emptyView.setVisibility(View.GONE);
                }
            }
        }
    }

    public void showEmptyView() {

        if (refreshView != null) {

            // Unlike showErrorView, this always hides the list view itself rather than the content
            // view.
            refreshView.setVisibility(View.GONE);

            if (emptyView != null) {
                emptyView.setVisibility(View.VISIBLE);

                if (errorView != null) {
                    errorView.setVisibility(View.GONE);
                }
            }
        }
    }

    public void showContent() {

        if (contentView != null) {
            contentView.setVisibility(View.VISIBLE);
        }

        if (refreshView != null) {
            refreshView.setVisibility(View.VISIBLE);
        }

        if (errorView != null) {
            errorView.setVisibility(View.GONE);
        }

        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }

    }


    private void requestData(final int loadType) {
        if (!loading) {
            loading = true;

            if (listLoader != null || pagedLoader != null) {

                FormRequest.Builder builder = new FormRequest.Builder();

                // When both loaders are set, listLoader configures the request while handleResult
                // parses with pagedLoader.
                if (listLoader != null) {
                    listLoader.configureRequest(builder, loadType);
                } else {
                    pagedLoader.configureRequest(builder, loadType);
                }

                builder.setListeners(new VolleyCallbacks.ResponseListener<String>() {
                    @Override
                    public void onResponse(String response) {
                        handleResult(new LoadResult(loadType, response));
                    }
                });

                builder.setErrorListener(new VolleyCallbacks.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        handleResult(new LoadResult(loadType, null));
                    }
                });


                Request request = builder.build();
                // The tag is this controller's default Object.toString, which cancelRequests
                // passes to cancelByTag so only this controller's requests are dropped.
                request.setTag(this.toString());
                NetworkManager.getInstance().addRequest(request);
            }
        }
    }

    public void cancelRequests() {
        NetworkManager.getInstance().cancelByTag(this.toString());
    }

    public void refresh() {
        requestData(LOAD_REFRESH);
    }

    private void handleResult(LoadResult result) {

        AppLog.logDebug("PullToRefresh", "processResult" + result.response + " adapter " + adapter);

        if (result.response == null) {
            refreshViewState();
        } else {

            // Starts at -1 so a paged result that fails to parse counts as a failed load.
            int status = -1;
            ListResponse<T> listResponse = null;

            if (pagedLoader != null) {
                listResponse = pagedLoader.parseResult(result.response, result.loadType);
                if (listResponse != null && listResponse.getMeta() != null) {
                    status = listResponse.getMeta().getCode();
                }
            } else {
                status = ResponseDecoder.getFirstStatus(result.response);
            }

            // On a non-zero status dataList stays as it was; only the views are updated and the
            // listener is told.
            if (status != 0) {
                refreshViewState();
                if (loadStatusListener != null) {
                    loadStatusListener.onLoadStatus(status);
                }
            } else {

                if (result.loadType == LOAD_REFRESH) {

                    if (pagedLoader != null && listResponse != null) {
                        // A refresh replaces the whole list, and below a new adapter is built for
                        // it.
                        dataList = listResponse.getItems();
                    } else if (listLoader != null) {
                        dataList = listLoader.parseList(result.response, result.loadType);
                    }

                    // An adapter is created only when content is shown. An empty list with an
                    // emptyView shows the empty view and creates none, so a later load that
                    // returns items builds it then.
                    if (refreshViewState()) {
                        if (loadStatusListener != null) {
                            adapter = loadStatusListener.createAdapter(dataList);
                            refreshView.setAdapter(adapter);
                        } else {
                            throw new NullPointerException("onLoadStatusListener is null, adapter should be returned in method getAdapter(dataList)");
                        }
                    }
                } else if (result.loadType == LOAD_MORE) {

                    ArrayList<T> moreList = null;

                    if (pagedLoader != null && listResponse != null) {
                        moreList = listResponse.getItems();
                    } else if (listLoader != null) {
                        moreList = listLoader.parseList(result.response, result.loadType);
                    }

                    // New items are appended to the existing list. With no list yet the new page
                    // becomes the list, and a null page adds nothing.
                    if (dataList != null) {
                        if (moreList != null) {
                            dataList.addAll(moreList);
                        }
                    } else {
                        dataList = moreList;
                    }

                    if (refreshViewState()) {
                        if (adapter != null) {
                            // dataList was extended in place, so a change notice to the existing
                            // adapter is enough.
                            adapter.notifyDataSetChanged();
                        } else {
                            if (loadStatusListener != null) {
                                adapter = loadStatusListener.createAdapter(dataList);
                                refreshView.setAdapter(adapter);
                            } else {
                                throw new NullPointerException("onLoadStatusListener is null, adapter should be returned in method getAdapter(dataList)");
                            }
                        }
                    }
                }
            }
        }

        // Reached after success, error and bad status alike; it allows the next pull and stops the
        // refresh indicator.
        this.loading = false;
        refreshView.onRefreshComplete();
    }

    /**
     * Returns true only when content is shown. With an adapter, content is always shown, even for
     * an empty list. Without one, a null list shows the error view, a non-empty list or a missing
     * emptyView shows content, and an empty list with an emptyView shows the empty view.
     */
    private boolean refreshViewState() {

        boolean ret = false;

        if (adapter == null) {
            if (dataList == null) {
                showErrorView();
            } else if (!dataList.isEmpty() || emptyView == null) {
                showContent();
                ret = true;
            } else  {
                showEmptyView();
            }
        } else {
            showContent();
            ret = true;
        }

        return ret;
    }


}
