/*
 * Sends question, post and post-status updates within the app through LocalBroadcastManager. Every
 * send goes through broadcastIntent, which sets the action to ANSWER_GOT_ACTION, so all three
 * kinds arrive under one action. The extras QUESTION_ID, QUESTION and POST are present as each
 * sender provides them.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.obtezo.zuoyeshenqi.afanti.basicclass.Post;
import com.obtezo.zuoyeshenqi.afanti.basicclass.Question;

public class BroadcastSender
{

    //broadcast action
    public static final String ANSWER_GOT_ACTION = "com.obtezo.zuoyeshenqi.afanti.ANSWER_GOT";

    public static final String PRE_GET_ANSWER_ACTION = "com.obtezo.zuoyeshenqi.afanti.PRE_GET_ANSWER";



    public static void sendAnswerGot(Question question, Context context)
    {
        Intent intent = new Intent();
        // question must be non-null, since its search-result id is read for QUESTION_ID.
        intent.putExtra("QUESTION_ID", question.getSearchResultQuestionId());
        intent.putExtra("QUESTION", question);
        intent.setAction(ANSWER_GOT_ACTION);//action与接收器相同
        broadcastIntent(intent, context);
    }

    public static void sendQuestionAndPost(Question question, Post post, Context context)
    {
        Intent intent = new Intent();

        intent.putExtra("QUESTION_ID", question.getSearchResultQuestionId());
        intent.putExtra("QUESTION", question);
        intent.putExtra("POST", post);

        broadcastIntent(intent, context);

    }


    public static void broadcastIntent(Intent intent, Context context)
    {
        // Any action set by the caller is overwritten with ANSWER_GOT_ACTION before sending.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent.setAction(ANSWER_GOT_ACTION));
        AppLog.logDebug("sending broadcast from BroadcastSender", "broadcast sent");
    }

    public static void sendPostStatus(Post post, Context context)
    {
        Intent intent = new Intent();

        intent.putExtra("POST", post);

        // post and its status must be non-null, because this log line reads the solve status
        // through both.
        AppLog.logDebug("sending broadcast from BroadcastSender", " solve status is " + post.getPostStatus().getSolveStatus());

        broadcastIntent(intent, context);
    }
}
