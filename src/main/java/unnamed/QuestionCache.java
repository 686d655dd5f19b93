/*
 * Holds two process-wide concurrent maps: questions waiting for an answer, keyed by search-result
 * id, and in-flight picture uploaders, keyed by the question title string. Adding an answer
 * question also raises the service's shared refresh flag so that work reading that flag sees new
 * entries.
 */
package unnamed;

import com.obtezo.zuoyeshenqi.afanti.basicclass.Question;
import com.obtezo.zuoyeshenqi.afanti.service.ObtezoService;

import java.util.concurrent.ConcurrentHashMap;

public class QuestionCache {
    private static ConcurrentHashMap<String ,PictureQuestionUploader> uploadingQuestionMap = new ConcurrentHashMap<>();
    public static ConcurrentHashMap<Long ,Question> answerQuestionMap = new ConcurrentHashMap<>();

    public static void removeAnswerQuestion(long questionId) {
        answerQuestionMap.remove(questionId);
    }

    /**
     * Only ids above zero are cached. View count and create time are reset on the passed object
     * even when an entry for the id already exists, in which case the first stored question is
     * kept and this one is dropped; the refresh flag is set in both cases.
     */
    public static void addAnswerQuestion(Question question) {
        if(question != null && question.getSearchResultQuestionId() > 0){
            question.setViewCount(0);
            question.setCreateTime(System.currentTimeMillis());
            Question localQuestion = answerQuestionMap.get(question.getSearchResultQuestionId());
            if(localQuestion == null) {
                answerQuestionMap.put(question.getSearchResultQuestionId(),question);
            }
            ObtezoService.sRefreshEnabled.set(true);
            AppLog.logDebug("QuestionCache", "toAnswerQuestionMap size is: "+answerQuestionMap.size());
        }
    }

    public static void addUploadingQuestion(Question question,PictureQuestionUploader uploader) {
        if(question != null && uploader != null){
            String tempImageName = question.getTitle();
            if(tempImageName == null) {
                AppLog.logVerbose("QuestionCache", "addToUploadQuestion failed: clientImageName is null");
            } else {
                // A later uploader for the same title replaces the earlier one; the remove
                // followed by put leaves the same end state as a plain put.
                PictureQuestionUploader localTask = uploadingQuestionMap.get(question.getTitle());
                if(localTask == null) {
                    uploadingQuestionMap.put(question.getTitle(),uploader);
                }else {
                    QuestionCache.removeUploadingQuestion(question);
                    uploadingQuestionMap.put(question.getTitle(),uploader);
                }
                AppLog.logDebug("QuestionCache", "uploadingQuestionMap size is: "+uploadingQuestionMap.size());
            }
        } else {
            AppLog.logVerbose("QuestionCache", "addToUploadQuestion failed: question or task is null");
        }
    }

    public static void removeUploadingQuestion(Question question) {
        if(question != null && question.getTitle() != null)
            uploadingQuestionMap.remove(question.getTitle());
    }

    public static PictureQuestionUploader getUploadingTask(String clientImageName) {
        if(clientImageName == null)
            return null;
        return uploadingQuestionMap.get(clientImageName);
    }

    public static void clear() {
    }
}
