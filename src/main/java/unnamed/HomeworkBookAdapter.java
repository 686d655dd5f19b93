/*
 * Shows a list of homework books, recycling row views through a holder stored in each view's tag.
 * Each bind loads the cover, fills the title and publisher, rebuilds the tag chips from the
 * entity's tags, and sets a click that logs an analytics event and opens the answer detail screen
 * with the entity as an extra.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.activity.HomeworkAnswerDetailActivity;
import com.obtezo.zuoyeshenqi.afanti.entity.HomeworkEntity;

import java.util.List;

public class HomeworkBookAdapter extends BaseAdapter {
  private Context context;
  private List<HomeworkEntity> books;

  public HomeworkBookAdapter(Context context) {
    this.context = context;
  }

  /**
   * Stores the list reference without sending a change notification.
   */
  public void setBooks(List<HomeworkEntity> books) {
    this.books = books;
  }

  @Override
  public int getCount() {
    // A null book list counts as zero rows.
    return books == null ? 0 : books.size();
  }

  @Override
  public Object getItem(int position) {
    // Always returns null, so books are reached only through getView and the click listener.
    return null;
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    BookViewHolder holder;
    // A holder is created and filled only for a freshly inflated view. Recycled views reuse the
    // holder in their tag, so findViewById runs once per view.
    if (convertView == null) {
      holder = new BookViewHolder();
      // Inflating without a parent means the layout parameters on the layout's root element are
      // not applied.
      convertView = LayoutInflater.from(context).inflate(R.layout.item_homework_book, null);
      bindViews(convertView, holder);
      convertView.setTag(holder);
    } else {
      holder = (BookViewHolder) convertView.getTag();
    }

    HomeworkEntity book = books.get(position);
    bindBook(holder, book);

    return convertView;
  }

  private void bindViews(View convertView, BookViewHolder holder) {
    holder.container = (RelativeLayout) convertView.findViewById(R.id.rl_book_main);
    holder.cover = (ImageView) convertView.findViewById(R.id.iv_book_cover);
    holder.title = (TextView) convertView.findViewById(R.id.tv_book_title);
    holder.publisher = (TextView) convertView.findViewById(R.id.tv_book_publish);
    holder.tagsContainer = (LinearLayout) convertView.findViewById(R.id.ll_tags_container);
  }

  private void bindBook(BookViewHolder holder, final HomeworkEntity entity) {
    BitmapUtil.displayImageUrl(holder.cover,  R.drawable.homework_list_tinified, entity.getCoverThumbUrl(), true, true);
    holder.title.setText(entity.getBookName());
    holder.publisher.setText(entity.getPublishName());

    // Removes the chips a recycled row still holds from its previous book before adding this
    // book's tags.
    if (holder.tagsContainer.getChildCount() > 0) {
      holder.tagsContainer.removeAllViewsInLayout();
    }

    // Adds one TextView chip per tag, using a 15 px left margin, 5,2,5,2 px padding and 12 sp
    // text.
    for (String tagText: entity.getTags()) {
      LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      layoutParams.leftMargin = 15;
      TextView tag = new TextView(context);
      tag.setText(tagText);
      tag.setTextSize(12);
      tag.setPadding(5, 2, 5, 2);
      tag.setBackgroundResource(R.drawable.shape_homework_tag);
      tag.setTextColor(Color.parseColor("#93bff5"));
      tag.setLayoutParams(layoutParams);
      holder.tagsContainer.addView(tag);
    }

    // The listener is replaced on every bind, so a recycled row opens the entity it now shows.
    holder.container.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Analytics.startPageByName("winter_homework_click", null);
        context.startActivity(new Intent(context, HomeworkAnswerDetailActivity.class)
                .putExtra("HOMEWORK_ENTITY", entity));
      }
    });
  }

  static class BookViewHolder {
    RelativeLayout container;
    ImageView cover;
    TextView title;
    TextView publisher;
    LinearLayout tagsContainer;

    /**
     * The private constructor limits creation to the enclosing adapter.
     */
    private BookViewHolder() {}
  }
}
