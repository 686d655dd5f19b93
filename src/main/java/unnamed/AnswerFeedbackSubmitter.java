/*
 * Validates and sends answer feedback built from tag selections and free text, then records it
 * locally. submitFeedback reads the tags and text from the FeedbackSource. A submission with
 * neither a selected tag nor non-blank text is rejected through the callback; otherwise an
 * ImageSearchFeedbackRequest is filled and passed to sendFeedback. sendFeedback queues a
 * GsonRequest whose listener writes a JSON record into the matching Question's source tag in the
 * database. The same listener reports the server status through the callback and a toast.
 */
package unnamed;

import android.support.annotation.NonNull;
import android.content.Context;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.obtezo.zuoyeshenqi.afanti.activity.AnswerFeedbackActivity;
import com.obtezo.zuoyeshenqi.afanti.basicclass.Question;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Describe: 作答反馈
 */
public class AnswerFeedbackSubmitter {

  public static final int TYPE_1 = 1;
  public static final int TYPE_2 = 2;
  public static final String FEEDBACK_PATH = "/feedback";

  public static final String FEEDBACK_PATH_1 = "/feedback1";
  public static final String FEEDBACK_PATH_2 = "/feedback2";

  /**
   * May be null; every use checks it first, and the response toasts are shown only when it is set.
   */
  FeedbackCallback callback;
  FeedbackSource dataSource;
  Context context;

  public String lastMessage = null;

  public interface FeedbackCallback {
    void onSubmitSuccess(String message);

    void onSubmitFailed(String error);
  }

  public AnswerFeedbackSubmitter(Context context, FeedbackCallback callback, @NonNull FeedbackSource dataSource) {
    this.context = context;
    this.callback = callback;
    this.dataSource = dataSource;
  }

  public void submitFeedback(long resultId, String answerId) {
    // The map keys are never used; only each option's selected flag and code matter.
    HashMap<Integer, AnswerFeedbackActivity.FeedbackOption> tags = dataSource.getTags();
    CharSequence content = dataSource.getContent();
    StringBuffer selectedCodes = new StringBuffer();
    boolean tagged = false;
    Iterator<Map.Entry<Integer, AnswerFeedbackActivity.FeedbackOption>> iterator = tags.entrySet().iterator();
    while (iterator.hasNext()) {
      Map.Entry<Integer, AnswerFeedbackActivity.FeedbackOption> entry = iterator.next();
      Integer index = entry.getKey();
      AnswerFeedbackActivity.FeedbackOption option = entry.getValue();
      tagged = tagged | option.selected;
      if (option.selected) {
        // Each code is followed by a comma, so codes 3 and 7 give "3,7,"; the trailing comma is
        // cut off further down.
        selectedCodes.append(option.code).append(",");
      }
    }


    // Empty text with no tag fails with a prompt to pick a tag or write a comment. Whitespace-only
    // text such as "  " gets past this test and is caught by the next branch, which checks the
    // trimmed text.
    if (!tagged && TextUtils.isEmpty(content.toString()) && null != this.callback) {
      callback.onSubmitFailed("请选择标签或填写意见");
    } else if (!tagged && TextUtils.isEmpty(content.toString().trim()) && null != this.callback) {
      callback.onSubmitFailed("提交内容不允许由空格组成");
    } else {
      ImageSearchFeedbackRequest request = new ImageSearchFeedbackRequest();
      if (tagged) {
        // Drops the last comma, turning "3,7," into "3,7"; tagged guarantees at least one "code,"
        // was appended, so the length minus one is never negative.
        String oppTag = selectedCodes.substring(0, selectedCodes.length() - 1);
        request.setOppTag(oppTag);
      } else {
        request.setOppTag(""); //默认为空
      }
      // Whitespace-only text reaches this point only when a tag is selected, and it is sent as an
      // empty string; otherwise the untrimmed text is sent.
      if (!TextUtils.isEmpty(content.toString().trim())) {
        request.setOppContent(content.toString());
      } else {
        request.setOppContent("");
      }
      request.setImageSearchId(resultId);
      request.setQuestionId(answerId);
      // Submissions from this path always use TYPE_2, which is later stored as the question's
      // pending state and written into the JSON record.
      request.setFeedbackType(TYPE_2);
      sendFeedback(request);
    }
  }


  public void sendFeedback(final ImageSearchFeedbackRequest request) {
    AppLog.logDebug("AnswerFeedback", request.toString());
    GsonRequest gsonRequest = new GsonRequest<BaseModel, ImageSearchFeedbackRequest>(request, request.getUrl(),
            new GsonRequest.Listener<BaseModel>() {

              @Override
              public int getStatusCode(BaseModel response) {
                // Starts with a fresh record; if the stored question already has a source tag, the
                // new record is appended after a comma, so repeated feedback accumulates as
                // {...},{...}.
                String submitString = buildAnswerJson();
                Question question = findQuestion();
                // With no stored question, a new one keyed by the image search id is built so the
                // record can still be written.
                if (null == question) {
                  question = new Question();
                  question.setSearchId(request.getImageSearchId());
                } else {
                  String sourceTag = question.getSourceTag();
                  if (!TextUtils.isEmpty(sourceTag)) {
                    submitString = sourceTag + "," + buildAnswerJson();
                  }
                  AppLog.logDebug("AnswerFeedbackPresenter", "submit string " + submitString);
                }
                question.setSourceTag(submitString);
                question.setPendingState(request.getFeedbackType());
                // Saves the question with update type 9, carrying both the new source tag and the
                // pending state.
                AppDatabaseHelper.getDefaultInstance().updateQuestionByType(question, 9);
                return 1;
              }

              @Override
              public void onError(VolleyError error) {
                // Network failures pass through GsonRequest.getErrorMessage to the callback, and
                // no toast is shown on this path.
                if (AnswerFeedbackSubmitter.this.callback != null) {
                  AnswerFeedbackSubmitter.this.callback.onSubmitFailed(GsonRequest.getErrorMessage(error));
                }
              }

              @Override
              public void onResponse(BaseModel response) {
                AppLog.logDebug("AnswerFeedback", " reponse : req = " + request.toString() + " onResponseStatus = " + response.getStatus() + " msg = " + response.getMsg());
                // Status 0 reports success; 29 shows an already-submitted toast; any other status
                // shows a generic failure toast. Both failure paths pass null as the error.
                if (response.getStatus() == 0) {
                  if (null != AnswerFeedbackSubmitter.this.callback) {
                    AnswerFeedbackSubmitter.this.callback.onSubmitSuccess(AnswerFeedbackSubmitter.this.lastMessage);
                    ToastUtils2.showLong("反馈成功");
                  }
                } else {
                  if (response.getStatus() == 29) {
                    if (null != AnswerFeedbackSubmitter.this.callback) {
                      AnswerFeedbackSubmitter.this.callback.onSubmitFailed(null);
                      ToastUtils2.showLong("此题已反馈");
                    }
                  } else {
                    if (null != AnswerFeedbackSubmitter.this.callback) {
                      AnswerFeedbackSubmitter.this.callback.onSubmitFailed(null);
                      ToastUtils2.showLong("反馈被外星人劫走");
                    }
                  }
                }
              }

              private Question findQuestion() {
                return AppDatabaseHelper.getDefaultInstance().findQuestionBySearchResultId(request.getImageSearchId());
              }

              private String buildAnswerJson() {
                // Hand-built JSON with every value quoted as a string: id 12, question "a7" and
                // type 2 give {"image_search_id":"12","answer_id":"a7","feedback_state":"2"}.
                String json = "";
                json += "{";
                json += "\"image_search_id\":";
                json += "\"" + String.valueOf(request.getImageSearchId()) + "\"";
                json += ",";
                json += "\"answer_id\":";
                json += "\"" + request.getQuestionId() + "\"";
                json += ",";
                json += "\"feedback_state\":";
                json += "\"" + String.valueOf(request.getFeedbackType()) + "\"";
                json += "}";
                return json;
              }

            }, BaseModel.class);
    NetworkManager.getInstance().addRequest(gsonRequest);
  }

  /**
   * Read each time submitFeedback runs; neither method may return null, because the tag entries
   * are iterated and the content's toString is called directly.
   */
  public interface FeedbackSource {
    public HashMap<Integer, AnswerFeedbackActivity.FeedbackOption> getTags();

    public CharSequence getContent();
  }
}
