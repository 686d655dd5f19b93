/*
 * Fills a list of saved collections and picks one of three row layouts for each row: a
 * shadowed-image row (type 0), a text-and-image row (type 1), or a placeholder row (type 2) that
 * appears alone when the list is null or empty. createView inflates a row or reuses one, keeps its
 * child views in a holder stored as the view tag, and passes the holder to bindShadowItem or
 * bindTextItem. Both binders check grade and subject against string-array resources through
 * isGradeValid and isSubjectValid. They choose the label background through setSubjectBackground.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.activity.BackActionBarActivity;
import com.obtezo.zuoyeshenqi.afanti.basicclass.Collection;
import com.obtezo.zuoyeshenqi.afanti.basicclass.Question;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;

public class CollectionAdapter extends SkinAwareAdapter{

	private Context context;
	/**
	 * May be null or empty; in both cases the adapter shows the single placeholder row rather than
	 * zero rows.
	 */
	private ArrayList<Collection> collections;
	/**
	 * Built once by initDisplayOptions, which the constructor calls.
	 */
	private DisplayImageOptions displayOptions = null;

	/**
	 * Takes a BackActionBarActivity, which is passed to the superclass and kept as the Context
	 * used to inflate rows and read the grade and subject arrays.
	 */
	public CollectionAdapter(BackActionBarActivity context,ArrayList<Collection> collections) {
        super(context);
		this.context = context;
		this.collections = collections;
		initDisplayOptions();
	}

	@Override
	public int getCount() {
		// A null or empty list still reports one row, so the placeholder has a position to fill;
		// getItemViewType maps that position to type 2.
		if(collections == null || collections.size() == 0){
			return 1;
		}else{
			return collections.size();
		}
	}

	@Override
	public Object getItem(int pos) {
        return null;
	}

	@Override
	public long getItemId(int position) {
        return 0;
	}

	@Override
	public int getItemViewType(int position) {
		if(collections == null || collections.size() == 0){
			return 2;
		}
		// For a real row the type comes from the collection itself; createView binds only 0 and 1,
		// so any other value returns the incoming view unbound.
		return collections.get(position).getCollectionListViewType();
	}

	@Override
	public int getViewTypeCount() {
		// Declaring three types (0 to 2) makes the list recycle each layout only into rows of the
		// same type, which is what lets the holder casts in createView hold.
		return 3;
	}
	
	
	@Override
	public View createView(int pos, View itemView, ViewGroup parent) {
		// Positions outside 0 to getCount()-1 return null instead of throwing.
		if(pos < 0 || pos >= getCount()){
			return null;
		}
		int type = getItemViewType(pos);
		// The placeholder is only inflated and tagged; nothing is bound to its button here.
		if(type == 2){
			EmptyViewHolder holder;
			if (itemView == null) {
				holder = new EmptyViewHolder();
				itemView = LayoutInflater.from(context).inflate(R.layout.item_empty_view_favorite, null);
				holder.imageButton = (ImageButton)itemView.findViewById(R.id.ibEmpty);
				itemView.setTag(holder);
			}else {
				holder = (EmptyViewHolder)itemView.getTag();
			}
		}else {
			// Reached only for a non-empty list, because type 2 covers the empty case.
			Collection collection = collections.get(pos);
			if( type == 0){
				ShadowImageViewHolder holder;
				// A null view means there is nothing to recycle, so the row is inflated, its
				// children are looked up once and stored as the tag; otherwise the stored holder
				// is reused.
				if(itemView == null){
					itemView = LayoutInflater.from(context).inflate(R.layout.item_new_favorite_shadowed_image, null);
					holder = new ShadowImageViewHolder();
					holder.image = (ImageView)itemView.findViewById(R.id.ivNewFavoriteItemDescriptionInShadow);
					holder.description = (TextView) itemView.findViewById(R.id.tvNewFavoriteItemDescriptionInShadow);
					holder.gradeSubject = (TextView)itemView.findViewById(R.id.tvNewFavoriteItemGradeSubject);
					holder.time = (TextView) itemView.findViewById(R.id.tvNewFavoriteItemTime);
					holder.knownStatus = (TextView)itemView.findViewById(R.id.tvNewFavoriteItemWhetherKnown);
					itemView.setTag(holder);
				}else{
					holder = (ShadowImageViewHolder)itemView.getTag();
				}
				bindShadowItem(holder, collection, pos);
			}else if (type == 1) {
				TextImageViewHolder holder;
				if(itemView == null){
					itemView = LayoutInflater.from(context).inflate(R.layout.item_new_favorite_text_image, null);
					holder = new TextImageViewHolder();
					holder.image = (ImageView)itemView.findViewById(R.id.ivNewFavoriteItemDescription);
					holder.description = (TextView) itemView.findViewById(R.id.tvNewFavoriteItemDescription);
					holder.gradeSubject = (TextView)itemView.findViewById(R.id.tvNewFavoriteItemGradeSubject);
					holder.time = (TextView) itemView.findViewById(R.id.tvNewFavoriteItemTime);
					holder.knownStatus = (TextView)itemView.findViewById(R.id.tvNewFavoriteItemWhetherKnown);
					holder.errorImage = (ImageView)itemView.findViewById(R.id.ivNewFavoriteItemError);
					holder.errorInfo = (TextView) itemView.findViewById(R.id.tvNewFavoriteItemErrorInfo);
					itemView.setTag(holder);
				}else{
					holder = (TextImageViewHolder)itemView.getTag();
				}
				bindTextItem(holder, collection, pos);
			}
		}
		return itemView;
	}
	
	private void bindShadowItem(ShadowImageViewHolder holder, Collection collection, int pos){
		Question question = collection.getQuestion();
		BitmapUtil.displayCollectionImage(holder.image, R.drawable.loading, collection);
		holder.description.setText(question.getAbstract());
		// The grade is added with a trailing space only when it is a listed grade, and an unlisted
		// or empty subject becomes 其他. For example, an unlisted grade with a listed subject S
		// gives just S, and a listed grade G with an unlisted subject gives "G 其他".
		StringBuilder builder = new StringBuilder();
		if (question.getGrade() != null && !question.getGrade().equals("")
				&& isGradeValid(question.getGrade())) {
			builder.append(question.getGrade() + " ");
		}
		if (question.getSubject() != null && !question.getSubject().equals("")
				&& isSubjectValid(question.getSubject())) {
			builder.append(question.getSubject());
		}else {
			builder.append("其他");
		}
		// The background uses the raw subject, not the validated text, so an unlisted subject
		// still passes its own name to SubjectStyle.
		setSubjectBackground(holder.gradeSubject, question.getSubject());
		String gradeSubjectText = builder.toString().trim();
		// After trimming, text that is empty or contains the substring null falls back to 其他.
		if(gradeSubjectText.contains("null") || gradeSubjectText.equals("")){
			holder.gradeSubject.setText("其他");
		}else {
			holder.gradeSubject.setText(gradeSubjectText);
		}
		holder.time.setText(question.getDisplayTime());
		// Only status 1 or 0 sets the label; other values leave the text the reused view already
		// shows.
		if (collection.getHandleStatus() == 1) {
			holder.knownStatus.setText("会");
		}else if (collection.getHandleStatus() == 0) {
			holder.knownStatus.setText("不会");
		}
	}
	
	private void bindTextItem(TextImageViewHolder holder, Collection collection, int pos){
		// Hides the description entirely when the collection has no question information.
		if(collection.getQuestionInformation() != null && !collection.getQuestionInformation().equals("")){
			holder.description.setVisibility(View.VISIBLE);
			holder.description.setText(collection.getQuestionInformation());
		}else {
			holder.description.setVisibility(View.GONE);
		}

		// Three lines are allowed only for askable type 0 whose question part has an image array
		// of length zero; a null part, a null image array or any image limits the text to one
		// line.
		if(collection.getAskableType() == 0 && collection.getQuestionPart() != null && collection.getQuestionPart().getImages() != null && collection.getQuestionPart().getImages().length == 0){
			holder.description.setMaxLines(3);
		}else {
			holder.description.setMaxLines(1);
		}
		
		// An unsolved askable type 1 collection shows the error image and message in place of
		// grade, subject and time. Both branches set all four visibilities because the row may be
		// recycled from the other state.
		if (collection.getAskableType() == 1 && !collection.whetherSolved()) {
			holder.gradeSubject.setVisibility(View.GONE);
			holder.errorImage.setVisibility(View.VISIBLE);
			holder.errorInfo.setVisibility(View.VISIBLE);
			holder.time.setVisibility(View.GONE);
		}else {
			holder.gradeSubject.setVisibility(View.VISIBLE);
			holder.errorImage.setVisibility(View.GONE);
			holder.errorInfo.setVisibility(View.GONE);
			holder.time.setVisibility(View.VISIBLE);
			String grade = "";
			String subject ="";
			// Grade and subject come from the collection for type 0, from its question for type 1
			// and from its post for type 2. Other types keep the empty strings and end up as an
			// empty grade with subject 其他.
			switch (collection.getAskableType()) {
			case 0:
				grade = collection.getGrade();
				subject = collection.getSubject();
				break;
			case 1:
				grade = collection.getQuestion().getGrade();
				subject = collection.getQuestion().getSubject();
				break;
			case 2:
				grade = collection.getPost().getGrade();
				subject = collection.getPost().getSubject();
				break;
			}
			setSubjectBackground(holder.gradeSubject, subject);
			// Unlike bindShadowItem, the result is not trimmed: an invalid grade with subject S
			// gives " S" with a leading space.
			if(grade == null || !isGradeValid(grade)){
				grade = "";
			}
			if (subject == null || subject.equals("")
					|| !isSubjectValid(subject)) {
				subject = "其他";
			}
			holder.gradeSubject.setText(grade + " " + subject);
			holder.time.setText(collection.getDisplayTime());
		}
		
		// Only the first two entries are read, so the array needs at least two elements; the image
		// loads when either entry is non-empty.
		String[] accessImageInCollectionListView = collection.getAccessImageInCollectionListView();
		if((accessImageInCollectionListView[0] != null && !accessImageInCollectionListView[0].equals(""))
				|| (accessImageInCollectionListView[1] != null && !accessImageInCollectionListView[1].equals(""))){
			BitmapUtil.displayCollectionImage(holder.image, R.drawable.loading, collection);
			holder.image.setVisibility(View.VISIBLE);
		}else {
			holder.image.setVisibility(View.GONE);
		}
		
		if (collection.getHandleStatus() == 1) {
			holder.knownStatus.setText("会");
		}else if (collection.getHandleStatus() == 0) {
			holder.knownStatus.setText("不会");
		}
	}

	class EmptyViewHolder{
		ImageButton imageButton;
	}
	
	/**
	 * Cached children of the shadowed-image layout, kept as the row tag.
	 */
	class ShadowImageViewHolder{
		ImageView image;
		TextView description;
		TextView gradeSubject;
		TextView time;
		TextView knownStatus;
		CollectionClickListener listener;
	}

	/**
	 * Cached children of the text-and-image layout, including the error image and message toggled
	 * for unsolved type 1 collections.
	 */
	class TextImageViewHolder{
		ImageView image;
		TextView description;
		TextView gradeSubject;
		TextView time;
		TextView knownStatus;
		ImageView errorImage;
		TextView errorInfo;
		CollectionClickListener listener;
	}
	
	/**
	 * Rounded corners of radius 20, caching in memory and on disk, and the launcher icon for the
	 * loading, empty-URI and failure states.
	 */
	private void initDisplayOptions(){
		displayOptions = new DisplayImageOptions.Builder()
	    		.showImageOnLoading(R.drawable.ic_launcher)
				.showImageForEmptyUri(R.drawable.ic_launcher)
				.showImageOnFail(R.drawable.ic_launcher)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.displayer(new RoundedBitmapDisplayer(20))
				.build();
	}


	/**
	 * Holds a Context and a target activity class, which setTargetClass supplies; onClick builds
	 * an Intent from the two.
	 */
	class CollectionClickListener implements View.OnClickListener{
		private Class targetClass;
		private Context context;
		
		public CollectionClickListener(Context context) {
			this.context = context;
		}
		
		public void setTargetClass(Class targetClass) {
			this.targetClass = targetClass;
		}

		@Override
		public void onClick(View v) {
			new Intent(context, targetClass);
		}
		
	}
	/**
	 * Trims the input and compares it exactly with each entry of the grades array, reading the
	 * resource again on every call; a grade with surrounding spaces still matches.
	 */
	private boolean isGradeValid(String grade){
		boolean valid = false;
		String allGrade [] = context.getResources().getStringArray(R.array.personality_grades_array);
		for(String item : allGrade){
			if(grade.trim().equals(item)){
				valid = true;
				break;
			}
		}
		return valid;
	}
	/**
	 * Same trimmed, exact match against the subject filter array, so only subjects listed there
	 * appear on rows instead of 其他.
	 */
	private boolean isSubjectValid(String subject){
		boolean valid = false;
		String allSubject [] = context.getResources().getStringArray(R.array.new_favorite_list_filter_subject_array);
		for(String item : allSubject){
			if(subject.trim().equals(item)){
				valid = true;
				break;
			}
		}
		return valid;
	}

	/**
	 * A null or blank subject is mapped to 其他 before the lookup, so SubjectStyle receives a
	 * non-empty name from this method.
	 */
	private void setSubjectBackground(TextView textView, String subject) {
		if(subject == null || subject.trim().equals("")){
			subject = "其他";
		}
		textView.setBackgroundResource(SubjectStyle.iconForSubject(subject));
	}
}
