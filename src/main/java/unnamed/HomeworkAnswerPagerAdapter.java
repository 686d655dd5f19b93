/*
 * Supplies one page per title to a pager, creating each page as a HomeworkAnswerDetailFragment
 * built from its title and labelling it with the same title. As a FragmentStatePagerAdapter, it
 * may destroy off-screen page fragments and recreate them later from their saved state.
 */
package unnamed;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.obtezo.zuoyeshenqi.afanti.fragment.HomeworkAnswerDetailFragment;

import java.util.List;

public class HomeworkAnswerPagerAdapter extends FragmentStatePagerAdapter {
  private Context context;
  private List<String> titles;
  public int selectedIndex;

  public HomeworkAnswerPagerAdapter(FragmentManager fm, Context context, List<String> titles) {
    super(fm);
    this.context = context;
    this.titles = titles;
  }

  @Override
  public CharSequence getPageTitle(int position) {
    return titles.get(position);
  }

  @Override
  public Fragment getItem(int position) {
    return HomeworkAnswerDetailFragment.newInstance(titles.get(position));
  }

  @Override
  public int getCount() {
    // A null title list gives zero pages.
    return titles == null ? 0 : titles.size();
  }
}
