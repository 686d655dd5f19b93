/*
 * Creates a question record for a captured image and hands it to an uploader. createQuestion
 * stamps the record with the current time, the user ID and the stored install ID, saves it in the
 * local database and returns it. submitQuestion then starts its upload and registers the running
 * uploader with QuestionCache, passing partner search parameters first when they are given.
 */
package unnamed;

import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.basicclass.Question;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

public class QuestionHelper {

    public static Question createQuestion(String imageName){
        long captureTime = System.currentTimeMillis();
        int userID = UserInfo.getInstance().userID;
        String installId = AppPreferences.getInstance().getString("INSTALL_ID", null);
        int status = -2;

        Question question = new Question(imageName, captureTime, userID, installId, status);
        question.setCostTime(-1);

        // The database is opened for the current user just for this insert and closed right after
        // it, so no handle outlives the method.
        AppDatabaseHelper dbHelper = AppDatabaseHelper.getInstance(LeshangxueApplication.getGlobalContext(), "video_storage", UserInfo.getInstance().userID);
        dbHelper.insertQuestion(question);
        dbHelper.closeDatabase();

        return question;
    }

    public static void submitQuestion(Question question){
        submitQuestion(question, null);
    }

    public static void submitQuestion(Question question, ImageSearchParams searchParams){
        PictureQuestionUploader uploader = new PictureQuestionUploader(question);
        if(searchParams != null){
            uploader.setPartnerInfo(searchParams);
        }
        uploader.startUpload();
        QuestionCache.addUploadingQuestion(question, uploader);
    }
}
