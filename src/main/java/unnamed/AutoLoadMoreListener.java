/*
 * Turns reaching the end of a pull-to-refresh list into a refresh from the end. It will not fire
 * again until the owner calls resetLoadMore after loading.
 */
package unnamed;

import android.widget.AbsListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;

public class AutoLoadMoreListener  implements AbsListView.OnScrollListener {
	private  static final  String TAG = "AutoLoadMoreListener";
	private PullToRefreshBase refreshView;
	private boolean loadingMore = false;



	public AutoLoadMoreListener(PullToRefreshAdapterViewBase refreshView){
		this.refreshView = refreshView;
		refreshView.setOnScrollListener(this);
	}


	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Skips the case where the first row is visible, so a list at its top or one that fits on
		// a single screen does not trigger loading.
		if (firstVisibleItem != 0){
			//到达底部
			if (firstVisibleItem + visibleItemCount >= totalItemCount) {
				if (!loadingMore){
					refreshView.setRefreshing(PullToRefreshBase.Mode.PULL_FROM_END);
					loadingMore = true;
				}
			}
		}
	}


	public  void resetLoadMore(){
		loadingMore = false;
	}


}
