/*
 * Turns a marked-up string into a SpannableString with clickable user mentions and a greyed label.
 * The constructor first finds the block enclosed by pairs of char 30, deletes those pairs and
 * shifts that range back by two. It then finds mentions enclosed by pairs of char 31, replaces
 * each pair with two spaces so every found index stays valid, and applies the spans. Exceptions in
 * either stage are only logged; if the spannable was never built, getSpannable returns an empty
 * one.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import com.obtezo.zuoyeshenqi.afanti.activity.MainActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.PersonalityOthersActivity;
import com.obtezo.zuoyeshenqi.afanti.basicclass.User;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

import java.util.ArrayList;

/*
 * To convert the user's referred string and transform it to
 * clickable spannable.
 */
public class ReferredUserSpannable {
    private static final String TAG = "SpannableReferedString";
    public ArrayList<Range> referredRanges;
    private PlainSpannable spannable;
    private User[] referredUsers;
    private Context context;
    private Range supplementRange;

    private static final int LINK_COLOR = Color.argb(255, 90, 132, 177);
    private static final int GREY_COLOR = Color.argb(255, 170, 170, 177);

    public ReferredUserSpannable(String referredString, User[] referredUsers, Context context) {
        this.referredUsers = referredUsers;
        this.context = context;
        String originalString = null;

        try {
            this.referredRanges = new ArrayList<>();

            // parse the supplementary range first
            parseSupplementRange(referredString);
            // length of supplement identifier is 2, start - 2 and end - 2
            // to calculate the real start and end position of style info
            if (supplementRange != null) {
                // Every char-30 pair is removed, and the shift by two below accounts only for the
                // opening pair before the range.
                originalString = referredString.replaceAll(new String(new byte[]{30, 30}), "");
                supplementRange.setStart(supplementRange.getStart() - 2);
                supplementRange.setEnd(supplementRange.getEnd() - 2);
            }
        } catch (Exception e) {
            AppLog.logVerbose(TAG, "constructing, error: " + e.toString());
        }

        if (null != originalString)
            referredString = originalString;

        try {
            parseUserRanges(referredString);

            byte[] markerBytes = new byte[]{31, 31};
            String userMarker = new String(markerBytes);
            // Two spaces replace two marker characters, keeping the length, so the mention ranges
            // found above still point at the right characters.
            referredString = referredString.replaceAll(userMarker, "  ");
            this.spannable = new PlainSpannable(referredString);

            applySpans();
        } catch (Exception e) {
            AppLog.logVerbose(TAG, "constructing, getting spannable referred string error: " + e.toString());
        }
    }

    /*
        To parse the supplementary range, which is enclosed by two
        pairs of char 30.
     */
    private void parseSupplementRange(String referredString) {
        if (TextUtils.isEmpty(referredString)) {
            return;
        }

        Range tempRange = null;
        int pos = -1;
        int len = referredString.length();
        // For "ab", two char 30, "xyz", two char 30, "q" (length 10): the first pair sits at 2 and
        // 3, so start becomes 3. The closing pair at 7 and 8 sets end to 8 - 2 = 6, the z. After
        // the constructor subtracts 2, start is 1, the character before the content, and end is 4.
        while (pos <= len - 2) {
            pos++;
            pos = referredString.indexOf(30, pos);
            if (pos < 0 || pos >= len - 1) {
                return;
            }
            pos++;
            if (referredString.charAt(pos) == 30) {
                if (tempRange != null) {
                    tempRange.end = pos - 2;
                    this.supplementRange = tempRange;
                    return;
                }

                // start - 2 means the position before ( 问题补充)
                if (pos <= len - 4) {
                    // An opening pair counts only with at least three characters after its second
                    // marker. setStart(pos++) stores that marker's index and then moves past it.
                    tempRange = new Range();
                    tempRange.setStart(pos++);
                } else {
                    return;
                }
            }
        }
    }


    public SpannableString getSpannable() {
        if (spannable == null) {
            AppLog.logVerbose(TAG, "spannable string is null");
            // Building failed, so a new empty SpannableString is returned and callers never get
            // null.
            return new SpannableString("");
        } else {
            return spannable;
        }
    }

    /*
        To parse the strings with style:
            <RCL+userName+RCR>
            userName must starts with '@', followed by userName + identification
         */
    private void parseUserRanges(String referredString) {
        int pos = -1;

        if (TextUtils.isEmpty(referredString)) {
            return;
        }

        Range tempRange = null;
        int len = referredString.length();
        // For "hi", two char 31, "@bob", two char 31, "!" (length 11): the pair at 2 and 3 is
        // followed by '@' at 4, so start is 4. The pair at 8 and 9 then sets end to 9 - 2 = 7, so
        // the range 4 to 7 is exactly "@bob".
        while (pos <= len - 2) {
            pos++;
            pos = referredString.indexOf(31, pos);
            if (pos >= 0 && pos < len - 1) {
                pos++;
                if (referredString.charAt(pos) == 31) {
                    if (tempRange == null) {
                        // An opening pair needs at least four characters after it: the '@', one
                        // more, and a closing pair. A pair closer to the end stops the scan.
                        if (pos <= len - 5) {
                            if (referredString.charAt(pos + 1) == '@') {
                                tempRange = new Range();
                                tempRange.setStart(pos + 1);
                                pos += 2;
                            } else {
                                // A pair not followed by '@' is skipped and never opens a range.
                                pos++;
                            }
                        } else {
                            break;
                        }
                    } else {
                        tempRange.end = pos - 2;
                        referredRanges.add(tempRange);
                        tempRange = null;
                    }
                }
            } else {
                break;
            }
        }
    }

    private void applySpans() {
        if (spannable == null) {
            return;
        }
        Range currentRange;
        if (referredRanges != null) {
            int currentUserIndex = 0;
            int rangeListSize = referredRanges.size();
            for (int i = 0; i < rangeListSize; i++) {
                currentRange = referredRanges.get(i);
                // Users are matched to ranges in order, and only when both counts are equal.
                // Otherwise every range just gets the link color with no click action.
                if (referredUsers != null &&
                        referredUsers.length == referredRanges.size()) {
                    spannable.setSpan(new UserLinkSpan(referredUsers[currentUserIndex++]),
                            currentRange.start, currentRange.end + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    AppLog.logVerbose(TAG, "referredUsers and referredList mismatch ");
                    spannable.setSpan(new ForegroundColorSpan(LINK_COLOR),
                            currentRange.start, currentRange.end + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }

        if (supplementRange != null) {
            // The length check keeps the label's end, start + 7, inside the text. The five
            // characters starting two after start are greyed only when they equal the fixed label.
            if (spannable.length() > supplementRange.start + 6) { //label length is 5
                String supplementLabel = spannable.subSequence(supplementRange.start + 2, supplementRange.start + 7).toString();
                if (supplementLabel.equals("问题补充：")) {
                    spannable.setSpan(new ForegroundColorSpan(GREY_COLOR),
                            supplementRange.start + 2, supplementRange.start + 7, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }

    }

    class UserLinkSpan extends ClickableSpan {
        private User user;

        public UserLinkSpan(User user) {
            this.user = user;
        }

        @Override
        public void onClick(View widget) {
            if (user == null) {
                AppLog.logVerbose(TAG, "onClick, user is null. Please check the http response.");
            } else {
                // current user himself, jump to the user's own tab in the main activity
                if (UserInfo.getInstance().userID == user.getUserId()) {
                    // The signed-in user goes to the main screen with the tab from
                    // ActivityRouter.getTabName(14); any other user opens the other-user profile
                    // with the User attached.
                    context.startActivity(new Intent(context, MainActivity.class)
                            .putExtra("TARGET_TAB", ActivityRouter.getTabName(14)));
                } else {
                    context.startActivity(new Intent(context, PersonalityOthersActivity.class)
                            .putExtra("USER", user));
                }
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Only the color is set and ClickableSpan's own drawing is not called, so these links
            // get no underline.
            ds.setColor(LINK_COLOR);
        }
    }

    class PlainSpannable extends SpannableString {
        public PlainSpannable(CharSequence source) {
            super(source);
        }
    }

    /**
     * Indices into the spannable with an inclusive end; spans are set from start to end + 1.
     */
    public class Range {
        private int start;

        private int end;

        public int getStart() {
            return this.start;
        }

        public void setStart(int start) {
            this.start = start;
        }

        public int getEnd() {
            return this.end;
        }

        public void setEnd(int end) {
            this.end = end;
        }
    }

}
