/*
 * A white vertical panel for choosing a grade and a subject. It holds a grid of grade cells, a
 * one-pixel divider, and a grid of subject cells whose contents depend on the chosen grade. init
 * reads needConfirm from styled attributes, loads the grade and subject string arrays from
 * startIndex onward, and buildFilterGrid adds the three children once. Tapping a cell restyles its
 * grid, stores the text in currentGrade or currentSubject (a grade tap also rebuilds the subjects)
 * and calls applyFilter, which reports both to the OnFilterListener. setCurrentGrade and
 * setCurrentSubject preselect cells without reporting.
 */
package unnamed;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;

import java.util.ArrayList;

public class QuestionFilterView extends LinearLayout {

    /**
     * Sizes in dp, turned into pixels with TypedValue.applyDimension: the vertical padding of each
     * grid, the cell height, and the cell's top and bottom margin.
     */
    public static final int PADDING = 15;
    public static final int ITEM_HEIGHT = 30;
    public static final int ITEM_MARGIN = 7;
    
    private Context context;
    /**
     * Each grid holds one horizontal LinearLayout per row, and every child of a row is a TextView;
     * the click handlers and setters cast on that layout.
     */
    public LinearLayout gradeLayout = null;
    public LinearLayout subjectLayout = null;
    private static final int COLOR_WHITE = 0xFFffffff;
    private static final int COLOR_GREY = 0xFFAAADB1;
    private static final int SELECTED_BACKGROUND = R.drawable.fiter_button_selected;
    /**
     * These hold the text of the selected cells. They are null until something is chosen, and
     * applyFilter may set them back to null.
     */
    private String currentGrade;
    private String currentSubject;
    private static final int TEXT_SIZE = 15;
    private OnFilterListener listener;
    /**
     * When true, "全部" is kept in reports and counts as selectable in isSelectable.
     */
    private boolean noFilterSupported;
    /**
     * 是否需要“确定”
     */
    private boolean needConfirm;
    /**
     * First array index read when building grade and subject lists; with 1, entry 0 of each array
     * is skipped.
     */
    private int startIndex = 1;
    
    public QuestionFilterView(Context context) {
        super(context);
        init(context, null);
    }

    public QuestionFilterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public QuestionFilterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs){
    
        this.context = context;
        
        // Index 0 of the styleable is read as needConfirm and defaults to true; recycle returns
        // the TypedArray to the system pool.
        TypedArray a = context.obtainStyledAttributes(attrs, AppStyleable.ViewStyleable.AwesomeFilterView);
        needConfirm = a.getBoolean(0, true);
        a.recycle();
        
        //年级
        ArrayList<String> grades = new ArrayList<String>();
        // With a 9-entry grade array and startIndex 1, this gives 8 grades, from indexes 1 to 8.
        int countGrade = context.getResources().getStringArray(R.array.question_square_grade_array).length ;
        for(int i = startIndex ; i< countGrade ; i++){
        	String grade = context.getResources().getStringArray(R.array.question_square_grade_array)[i];
        	grades.add(grade);
        }
        //科目
        ArrayList<String> subjects = new ArrayList<String>();
        int countSubject = context.getResources().getStringArray(R.array.question_square_subject_array).length ;
        for(int i = startIndex ; i< countSubject ; i++){
        	String subject = context.getResources().getStringArray(R.array.question_square_subject_array)[i];
        	subjects.add(subject);
        }
        
        // Both grids use 4 columns; init ignores the returned view, because the method adds its
        // children to this panel directly.
        buildFilterGrid(context, 4, grades, 4, subjects);
        // Set after the children are added, so the whole panel, including the blank filler cells,
        // shows white.
        this.setBackgroundColor(COLOR_WHITE);
    }

    public void setOnFilterListener(OnFilterListener listener){
        this.listener = listener;
    }

	public void setNoFilterSupported(boolean noFilterSupported) {
		this.noFilterSupported = noFilterSupported;
		if(!noFilterSupported)
			startIndex = 1;
	}

	public void setNeedConfirm(boolean needConfirm) {
		this.needConfirm = needConfirm;
	}

	/**
     * @param subjects    传入需要具体显示出来的数量 注意 , 显式可以有全部
     * @param grades      传入需要具体显示出来的数量 注意 ,显式可以有全部
     */
    private View buildFilterGrid(Context context, int numberOfColumns, ArrayList<String> grades, int subjectColumns, ArrayList<String> subjects){
        // If either list is null or empty, the method returns before adding any child, so
        // gradeLayout and subjectLayout stay null.
        if(grades == null)
            return null;
        else if(grades.size()<=0)
            return null;
        if(subjects == null)
            return null;
        else if(subjects.size()<=0)
            return null;

        int gradeSize = grades.size();
        int subjectSize = subjects.size();

        // Rows are rounded up: 9 grades in 4 columns gives 9/4 = 2 plus 1 for the remainder, so 3
        // rows.
        int row = (gradeSize%numberOfColumns == 0 ) ? gradeSize/numberOfColumns : gradeSize/numberOfColumns + 1 ;
        int subjectRows = (subjectSize % subjectColumns ==0) ? subjectSize/subjectColumns : subjectSize / subjectColumns + 1;
        if(subjectRows <= 2)
        	subjectRows = 3 ;
        
        LinearLayout gradeGrid = new LinearLayout(context);
        // At a display density of 2.0, 15 dp becomes 30 px.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, PADDING, context.getResources().getDisplayMetrics());
        gradeGrid.setPadding(0,padding,0,padding);
        gradeGrid.setOrientation(VERTICAL);

        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ITEM_HEIGHT, context.getResources().getDisplayMetrics());
        // For a 1080 px screen and 4 columns, each cell asks for 270 px, and each cell also has
        // weight 1 out of a weightSum equal to the column count.
        int width = ScreenUtils.getScreenWidth(context)/subjectColumns;
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ITEM_MARGIN, context.getResources().getDisplayMetrics());
        
        for(int i = 0 ; i < row ;i ++){
            LinearLayout horizonLayout = new LinearLayout(context);
            horizonLayout.setOrientation(HORIZONTAL);
            horizonLayout.setWeightSum(numberOfColumns);
            for(int j = 0 ; j < numberOfColumns ;j++){
            	
                // Cells are filled row by row: row 2, column 1 holds index 2*4+1 = 9.
                int position = i * numberOfColumns + j;
                if(position < gradeSize){
	                TextView text = new TextView(context);
	                String gradeText = grades.get(position);
	                text.setText(grades.get(position));
	                // The cell matching currentGrade starts highlighted; during construction
	                // currentGrade is still null, so none is.
	                if(gradeText.equals(currentGrade)){
	                    text.setTextColor(COLOR_WHITE);
	                    text.setBackgroundResource(SELECTED_BACKGROUND);
	                }else {
	                    text.setTextColor(COLOR_GREY);
	                    text.setBackgroundColor(android.graphics.Color.TRANSPARENT);
	                }
	                LayoutParams layoutParams = new LayoutParams(width , height,1.0f);
	                layoutParams.setMargins(0,margin,0,margin);
	                text.setLayoutParams(layoutParams);
	                text.setIncludeFontPadding(false);
	                text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, TEXT_SIZE);
	                text.setGravity(Gravity.CENTER);
	                horizonLayout.addView(text);
	                text.setOnClickListener(new View.OnClickListener() {
	                    @Override
	                    public void onClick(View v) {
	                        // Every cell in every row, fillers included, is cleared before the
	                        // tapped one is highlighted, so at most one grade shows as selected.
	                        for(int i= 0 ; i< gradeLayout.getChildCount() ;i++){
	                            LinearLayout layout = (LinearLayout) gradeLayout.getChildAt(i);
	                            for (int j = 0; j < layout.getChildCount(); j++) {
	                                TextView show = (TextView) layout.getChildAt(j);
	                                show.setTextColor(COLOR_GREY);
	                                show.setBackgroundColor(0x00000000);
	                            }
	                        }
	                        TextView textView = (TextView) v;
	                        textView.setTextColor(COLOR_WHITE);
	                        textView.setBackgroundResource(SELECTED_BACKGROUND);
	                        // The subject grid is rebuilt before applyFilter, so if the new grade
	                        // lacks the current subject, the listener already sees it reset to
	                        // "全部".
	                        currentGrade = ((TextView)v).getText().toString();
	                        updateSubjectUI(context, ((TextView) v).getText().toString());
	                        applyFilter();
	                    }
	                });
                }else{
                	// Filler cells keep the last row aligned with the columns; they have no text
                	// and no click listener.
                	TextView text = new TextView(context);
                	LayoutParams layoutParams = new LayoutParams(width , height,1.0f);
	                layoutParams.setMargins(0,margin,0,margin);
	                text.setLayoutParams(layoutParams);
	                text.setBackgroundColor(android.graphics.Color.TRANSPARENT);
                	horizonLayout.addView(text);
                }
                
                
            }
            gradeGrid.addView(horizonLayout);
        }

        // gradeLayout must be set here, because the grade click handlers and setCurrentGrade walk
        // its rows.
        gradeLayout = gradeGrid;
        addView(gradeGrid);

        //分割线
        TextView line = new TextView(context);
        line.setBackgroundColor(0xffd0cfcb);
        // A divider one pixel high, across the full width, between the two grids.
        line.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT , 1));
        addView(line);

        // 下面是科目的表格
        LinearLayout subjectGrid = new LinearLayout(context);
        subjectGrid.setPadding(0,padding,0,padding);
        subjectGrid.setOrientation(VERTICAL);       
        // subjectLayout has to be assigned before updateSubjectUI, which clears and fills that
        // field.
        subjectLayout = subjectGrid;
        
        // The first subject grid uses the full subject list for "全部"; currentSubject is null here,
        // so it is reset to "全部".
        updateSubjectUI(context, "全部");
        addView(subjectGrid);

        return this;
    }

    private void updateSubjectUI(Context context,  String grade){
    	AppLog.logDebug("filterView", "updateSubjectUI, current grade is " + grade);
        // Each call rebuilds the grid from scratch, dropping the old cells and their click
        // listeners.
        subjectLayout.removeAllViews();
        ArrayList<String> subjects = getSubjectsForGrade(grade);
        int row = 2;
        //如果一个年级下面的科目不包含当前科目，那么初始化为全部。
        if(currentSubject == null || !subjects.contains(currentSubject)){
        	resetSubject();
        }
        int subjectSize = subjects.size();
        // There are at least 3 rows: 6 subjects gives 2 rows, which is raised to 3, making 12
        // cells with 6 blank. Any grade with up to 12 subjects therefore gets the same grid
        // height.
        row = (subjectSize % 4 ==0) ? subjectSize/4 : subjectSize / 4 + 1;
        if(row <= 2)
            row = 3 ;
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ITEM_HEIGHT, context.getResources().getDisplayMetrics());
        // This grid always has 4 columns, whatever column count buildFilterGrid received.
        int width = ScreenUtils.getScreenWidth(context)/4;
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ITEM_MARGIN, context.getResources().getDisplayMetrics());        
        for(int i = 0 ; i< row ;i ++){
            LinearLayout horizonLayout = new LinearLayout(context);
            horizonLayout.setOrientation(HORIZONTAL);
            horizonLayout.setWeightSum(4);
            for(int j = 0 ; j < 4 ;j++){
            	int position = i * 4 + j ;
            	if(position < subjectSize){
            		TextView textView = new TextView(context);
            		if(TextUtils.equals(subjects.get(position), currentSubject)){
		            	textView.setTextColor(COLOR_WHITE);
		            	textView.setBackgroundResource(SELECTED_BACKGROUND);
            		}else{
            			textView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
            			textView.setTextColor(COLOR_GREY);
            		}
	            	LayoutParams layoutParams = new LayoutParams(width , height , 1.0f);
	                layoutParams.setMargins(0,margin,0,margin);
	                textView.setLayoutParams(layoutParams);
	                textView.setIncludeFontPadding(false);
	                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, TEXT_SIZE);
	                textView.setGravity(Gravity.CENTER);
	                textView.setText(subjects.get(position));
	                horizonLayout.addView(textView);
	
	                textView.setOnClickListener(new OnClickListener() {
	                    @Override
	                    public void onClick(View v) {
	                        // Same clearing as the grade grid: only the tapped subject ends up
	                        // highlighted.
	                        for(int i= 0 ; i< subjectLayout.getChildCount() ;i++) {
	                            LinearLayout layout = (LinearLayout) subjectLayout.getChildAt(i);
	                            for (int j = 0; j < layout.getChildCount(); j++) {
	                                TextView textView = (TextView) layout.getChildAt(j);
	                                textView.setTextColor(COLOR_GREY);
	                                textView.setBackgroundColor(0x00000000);
	                            }
	                        }
	                        TextView textView = (TextView) v;
	                        textView.setBackgroundResource(SELECTED_BACKGROUND);
	                        textView.setTextColor(COLOR_WHITE);
	                        // Only the subject changes; currentGrade and the subject list stay as
	                        // they are.
	                        currentSubject = ((TextView)v).getText().toString();
	                        applyFilter();
	                    }
	                });
            	}else{
            		TextView textView = new TextView(context);
	            	LayoutParams layoutParams = new LayoutParams(width , height , 1.0f);
	                layoutParams.setMargins(0,margin,0,margin);
	                textView.setLayoutParams(layoutParams);
	                textView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
            		horizonLayout.addView(textView);
            	}
            }
            subjectLayout.addView(horizonLayout);
        }
    }

    /**
     * 某个年级下的科目。
     */
    private ArrayList<String> getSubjectsForGrade(String grade){
    	// Each named grade reads its own string array from startIndex onward. "九年级" uses the same
    	// full array as "全部". Any other text returns an empty list, which yields three rows of
    	// blank cells and a subject reset. It reads resources through the application-wide
    	// context.
    	ArrayList<String> subjects = new ArrayList<String>();
    	Context context = LeshangxueApplication.getGlobalContext();
    	if(grade.equals("全部")){
    		final int countSubject = context.getResources().getStringArray(R.array.question_square_subject_array).length ;
    		for(int index = startIndex; index < countSubject ; index++){
            	String subject = context.getResources().getStringArray(R.array.question_square_subject_array)[index];
            	subjects.add(subject);
            }
    	}else if(grade.equals("七年级")){
    		final int countSubject = context.getResources().getStringArray(R.array.question_square_subject_array_7).length ;
    		for(int index = startIndex; index < countSubject ; index++){
            	String subject = context.getResources().getStringArray(R.array.question_square_subject_array_7)[index];
            	subjects.add(subject);
            }
    	}else if(grade.equals("八年级")){
    		final int countSubject = context.getResources().getStringArray(R.array.question_square_subject_array_8).length ;
    		for(int index = startIndex; index < countSubject ; index++){
            	String subject = context.getResources().getStringArray(R.array.question_square_subject_array_8)[index];
            	subjects.add(subject);
            }
    	}else if(grade.equals("九年级")){
    		final int countSubject = context.getResources().getStringArray(R.array.question_square_subject_array).length ;
    		for(int index = startIndex; index < countSubject ; index++){
            	String subject = context.getResources().getStringArray(R.array.question_square_subject_array)[index];
            	subjects.add(subject);
            }
    	}else if(grade.equals("高一")){
    		final int countSubject = context.getResources().getStringArray(R.array.question_square_subject_array_10).length ;
    		for(int index = startIndex; index < countSubject ; index++){
            	String subject = context.getResources().getStringArray(R.array.question_square_subject_array_10)[index];
            	subjects.add(subject);
            }
    	}else if(grade.equals("高二")){
    		final int countSubject = context.getResources().getStringArray(R.array.question_square_subject_array_11).length ;
    		for(int index = startIndex; index < countSubject ; index++){
            	String subject = context.getResources().getStringArray(R.array.question_square_subject_array_11)[index];
            	subjects.add(subject);
            }
    	}else if(grade.equals("高三")){
    		final int countSubject = context.getResources().getStringArray(R.array.question_square_subject_array_12).length ;
    		for(int index = startIndex; index < countSubject ; index++){
            	String subject = context.getResources().getStringArray(R.array.question_square_subject_array_12)[index];
            	subjects.add(subject);
            }
    	}else if(grade.equals("小学")){
    		final int countSubject = context.getResources().getStringArray(R.array.question_square_subject_array_0).length ;
    		for(int index = startIndex; index < countSubject ; index++){
            	String subject = context.getResources().getStringArray(R.array.question_square_subject_array_0)[index];
            	subjects.add(subject);
            }
    	}
    	return subjects;
    }
    
    private void applyFilter(){
        // With needConfirm true (the default), every tap is reported. Otherwise both values must
        // pass isSelectable: for example, grade "高一" with subject "全部" is not reported unless
        // noFilterSupported is set.
        if(needConfirm || (isSelectable(currentGrade) && isSelectable(currentSubject))) {
            if(listener != null) {
                if(!noFilterSupported) {
                    // The "全部" to null mapping writes into the fields themselves, so after a
                    // report an "all" choice is stored as null, and the next updateSubjectUI
                    // treats the subject as unset.
                    currentGrade = currentGrade==null? null :currentGrade.equals("全部")? null :currentGrade;
                    currentSubject = currentSubject==null? null : currentSubject.equals("全部")? null : currentSubject;
                }

                listener.onFilter(currentGrade, currentSubject);
                // The analytics page event is recorded only after the listener has been called.
                Analytics.startPageByName(LeshangxueApplication.getGlobalContext().getResources().getString(R.string.umeng1_on_filter), null);
            }
        }
    }

    public void setCurrentGrade(String grade){
        // Matching is by substring, against the full grade array including entry 0. The first
        // entry contained in grade wins, and if nothing matches, nothing changes. Cells are
        // highlighted only when their text equals the argument exactly. The subjects are rebuilt,
        // but the listener is not called.
        if(grade == null)
            return ;
        String[] gradeContents = LeshangxueApplication.getGlobalContext().getResources().getStringArray(R.array.question_square_grade_array);
        for(String itemText : gradeContents) {
            if (grade.contains(itemText)) {
                currentGrade = itemText;
                for (int i = 0; i < gradeLayout.getChildCount(); i++) {
                    LinearLayout layout = (LinearLayout) gradeLayout.getChildAt(i);
                    for (int j = 0; j < layout.getChildCount(); j++) {
                        TextView show = (TextView) layout.getChildAt(j);
                        if (show.getText() != null && show.getText().equals(grade)) {
                            show.setTextColor(COLOR_WHITE);
                            show.setBackgroundResource(SELECTED_BACKGROUND);
                        } else {
                            show.setTextColor(COLOR_GREY);
                            show.setBackgroundColor(0x00000000);
                        }
                    }
                }
                updateSubjectUI(context, itemText);
                return;
            }
        }
    }

    public void setCurrentSubject(String subject){
        // Unlike setCurrentGrade, the loop does not stop at the first match, so the last contained
        // entry in array order is kept. Cells are highlighted by exact equality with the argument,
        // and nothing is rebuilt or reported.
        if(subject == null)
            return;
        String[] subjectContents = LeshangxueApplication.getGlobalContext().getResources().getStringArray(R.array.question_square_subject_array);
        for(String subjectItem : subjectContents) {
            if (subject.contains(subjectItem)) {
                currentSubject = subjectItem;

                for (int i = 0; i < subjectLayout.getChildCount(); i++) {
                    LinearLayout layout = (LinearLayout) subjectLayout.getChildAt(i);
                    for (int j = 0; j < layout.getChildCount(); j++) {
                        TextView show = (TextView) layout.getChildAt(j);
                        if (show.getText() != null && show.getText().equals(subject)) {
                            show.setTextColor(COLOR_WHITE);
                            show.setBackgroundResource(SELECTED_BACKGROUND);
                        } else {
                            show.setTextColor(COLOR_GREY);
                            show.setBackgroundColor(0x00000000);

                        }
                    }
                }
            }
        }
    }
    
    private void resetSubject(){
    	// Sets the "all" choice; it is called when a grade's list lacks the current subject.
    	currentSubject = "全部" ;
    }

    /**
     * 当前选择的年级和科目是否是可以选择的 返回选择的结果
     */
    private boolean isSelectable(String target){
        // Null is never selectable. When noFilterSupported is set, any text is selectable;
        // otherwise text containing "全部" is not.
        return target == null?false:(noFilterSupported?true:!target.contains("全部"));
    }

    /**
     * Either argument may be null, when nothing is chosen or when "全部" was mapped to null.
     */
    public interface OnFilterListener{
        public void onFilter(String grade, String subject);
    }
}
