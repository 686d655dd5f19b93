/*
 * Base for paged course lists. A subclass supplies the request setup and the row adapter, and this
 * class plugs both into a PullRefreshController when one is attached. Load status updates are
 * received but ignored.
 */
package unnamed;

import android.content.Intent;
import android.widget.BaseAdapter;

import com.obtezo.zuoyeshenqi.afanti.activity.BackActionBarActivity;

import java.util.ArrayList;

public abstract class BaseCourseListController<T> {
    protected BackActionBarActivity activity;

    protected PullRefreshController<T> listController;
    protected int pageNumber;

    public BaseCourseListController(BackActionBarActivity activity) {
        this.activity = activity;
    }

    public void setListController(PullRefreshController<T> listController) {
        // Attaching the same controller again does nothing, so its loader and listener are
        // installed once per instance.
        if (listController != this.listController) {
            this.listController = listController;
            this.listController.setPagedLoader(createRequestConfig());
            this.listController.setLoadStatusListener(new PullRefreshController.LoadStatusListener<T>() {
                @Override
                public void onLoadStatus(int loadStatus) {

                }

                @Override
                public BaseAdapter createAdapter(ArrayList<T> dataList) {
                    return BaseCourseListController.this.createAdapter(dataList);
                }
            });
        }
    }

    protected abstract PullRefreshController.DataAccessor<T> createRequestConfig();

    protected abstract BaseAdapter createAdapter(ArrayList<T> courses);

    /**
     * Only cancels in-flight requests on the attached controller and starts no new load; before
     * setListController it does nothing.
     */
    public void refresh() {
        if (listController != null) {
            listController.cancelRequests();
        }
    }

    public void handleIntent(Intent intent) {

    }

    public void onPageSelected(int position) {

    }

    public interface DataLoadListener {
        public void onDataLoaded(ListResponse response);
    }
}
