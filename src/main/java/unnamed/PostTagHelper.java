/*
 * Sets the text of a post's or search result's label TextView from its grade, subject and filtered
 * tag, and in bindAskableLabel also its visibility. Grade and subject become an HTML snippet with
 * the subject, or the fixed word 批改 for exercise reviews, in a highlighted font colour. Otherwise
 * the label falls back to the filtered tag. The static maps are keyed by tag or subject name, and
 * the code only tests whether a key is present to decide visibility or blanking.
 */
package unnamed;

import android.graphics.Color;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.basicclass.Post;

import java.util.HashMap;
import java.util.Map;

public class PostTagHelper {

    /**
     * Double-brace initialised anonymous HashMap; lookups of any name not listed return null.
     */
    private static final Map<String, Integer> filteredTagIcons = new HashMap<String, Integer>() {{
        put("秀自拍", R.drawable.filtered_tag_2);
        put("你猜猜", R.drawable.filtered_tag_4);
        put("吐槽贴", R.drawable.filtered_tag_1);
        put("晒黑板", R.drawable.filtered_tag_3);
        put("爱动漫", R.drawable.filtered_tag_0);
        put("四叶草", R.drawable.filtered_tag_5);
        put("默认标签", R.drawable.filtered_tag_default);
    }};

    /**
     * Holds the same seven keys as filteredTagIcons, each mapped to a packed RGB colour int.
     */
    private static final Map<String, Integer> filteredTagColors = new HashMap<String, Integer>() {{
        put("秀自拍", Color.rgb(240, 98, 146));
        put("你猜猜", Color.rgb(255, 152, 0));
        put("吐槽贴", Color.rgb(64, 196, 255));
        put("晒黑板", Color.rgb(92, 107, 192));
        put("爱动漫", Color.rgb(255, 193, 7));
        put("四叶草", Color.rgb(99, 176, 59));
        put("默认标签", Color.rgb(59, 176, 143));
    }};

    /**
     * Only presence in this map matters below: a subject with an entry makes the tag view visible.
     */
    private static final Map<String, Integer> subjectTagIcons = new HashMap<String, Integer>() {{
        put("语文", R.drawable.subject_tag_chinese);
        put("数学", R.drawable.subject_tag_math);
        put("英语", R.drawable.subject_tag_english);
        put("历史", R.drawable.subject_tag_history);
        put("地理", R.drawable.subject_tag_geography);
        put("生物", R.drawable.subject_tag_biology);
        put("物理", R.drawable.subject_tag_physics);
        put("政治", R.drawable.subject_tag_politic);
        put("化学", R.drawable.subject_tag_chemistry);
    }};

    public static void bindPostLabel(final TextView gradeAndSubjectView, Post post, int pos) {
        if (post != null) {
            if (post.getGrade() != null && post.getSubject() != null) {
                // post target 3: exercise review
                if (post.getPostTarget() == 3) {
                    gradeAndSubjectView.setText(Html.fromHtml(post.getSubject() + " <font color=\"#eb9911\">批改</font>"));
                } else {
                    gradeAndSubjectView.setText(Html.fromHtml(post.getGrade() + " <font color=\"#eb9911\">" +
                            post.getSubject() + "</font>"));
                }
            } else if (post.getFilteredTag() != null) {
                gradeAndSubjectView.setText(post.getFilteredTag());
                // None of the icon keys equals these two strings, so the label is blanked whenever
                // the tag is one of them.
                if (filteredTagIcons.get(post.getFilteredTag()) == null &&
                        (post.getFilteredTag().equals("未知标签") || post.getFilteredTag().equals("请选择标签"))) {
                    gradeAndSubjectView.setText(" ");
                }
            } else {
                // A single space rather than an empty string is set when there is nothing to show.
                gradeAndSubjectView.setText(" ");
            }
            // Runs last, so for target 4 the grade replaces whatever the branches above set, even
            // when the grade is null.
            if (post.getPostTarget() == 4) {
                gradeAndSubjectView.setText(post.getGrade());
            }
        }
    }

    public static void bindAskableLabel(final TextView tagView, SearchResult askable, int pos) {
        if (askable != null) {
            boolean isExerciseReview = false;
            if (askable instanceof Post) {
                Post post = ((Post) askable);
                if (post.getPostTarget() == 3) {
                    isExerciseReview = true;
                }
            }

            String grade = askable.getGrade();
            String subject = askable.getSubject();
            StringBuilder sBuilder = new StringBuilder();
            // For an exercise review the grade is left out. Example: grade "初一", subject "数学"
            // gives "初一 <font…>数学</font>", but for a review it gives "<font…>数学</font>
            // <font…>批改</font>".
            if ((grade != null) && !isExerciseReview) {
                sBuilder.append(grade).append(" ");
            }
            if (subject != null) {
                sBuilder.append("<font color=\"#eb9911\">" + subject + "</font>");
                // Visibility is only changed here when a subject exists; with a null subject it is
                // left as it was unless the final else branch runs.
                if (subjectTagIcons.get(subject) != null) {
                    tagView.setVisibility(View.VISIBLE);
                } else {
                    tagView.setVisibility(View.INVISIBLE);
                }
            }
            // Adds a separator before the review marker only when a grade or subject was already
            // written.
            if (sBuilder.length() > 0 && isExerciseReview) {
                sBuilder.append(" ");
            }
            if (isExerciseReview) {
                sBuilder.append("<font color=\"#eb9911\">批改</font>");
            }

            if (sBuilder.length() > 0) {
                tagView.setText(Html.fromHtml(new String(sBuilder)));
            } else if (askable.getAskableType() == 2) {
                Post post = (Post) askable;
                if (post.getFilteredTag() != null) {
                    AppLog.logDebug("TagSetter", "filtered tag is " + post.getFilteredTag());
                    tagView.setText(post.getFilteredTag());
                    // Only ever turns the view visible; a tag without an icon entry leaves the
                    // current visibility unchanged.
                    if (filteredTagIcons.get(post.getFilteredTag()) != null) {
                        tagView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                tagView.setVisibility(View.INVISIBLE);
            }
        }
    }

}
