/*
 * Sends result feedback for a question's search result and, when the server accepts it, updates
 * the question's stored type locally. execute issues the request through NetworkManager2, and both
 * callback paths go into saveResult. saveResult ignores null results, which come from errors, and
 * non-zero statuses. On status 0 it opens the database, updates the question and closes the
 * database.
 */
package unnamed;

import android.content.Context;

import com.android.volley.VolleyError;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.basicclass.Question;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

public class QuestionStatusTask {
    private Question question;
    private String searchQuery;

    public QuestionStatusTask(Question question, String query) {
        this.question = question;
        this.searchQuery = query;
    }

    protected void saveResult(String result) {
        if(result != null) {
            int status = ResponseDecoder.getFirstStatus(result);
            if(status == 0) {
                Context context = LeshangxueApplication.getGlobalContext();
                // The database is chosen by the configured name and the current user id, so the
                // update affects only that user's rows.
                AppDatabaseHelper db = AppDatabaseHelper.getInstance(context, context.getResources().getString(R.string.db_name), UserInfo.getInstance().userID);
                db.updateQuestionByType(this.question, 6);
                db.closeDatabase();
            }
        }

    }

    public void execute() {
        NetworkManager2.getInstance().submitResultFeedback(this.question.getSearchResultQuestionId(), 1, new SearchCallback());
    }

    class SearchCallback extends GenericVolleyListener<String> {
        @Override
        public void onError(VolleyError error) {
            // An error is passed on as null, so nothing is written locally.
            QuestionStatusTask.this.saveResult(null);
        }

        @Override
        public void onSuccess(String result) {
            QuestionStatusTask.this.saveResult(result);
        }
    }
}
