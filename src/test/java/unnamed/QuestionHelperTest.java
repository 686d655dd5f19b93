/*
 * Creates a question from an image name with QuestionHelper.createQuestion, then reads it back
 * from the default AppDatabaseHelper by that same name. Both the returned copy and the stored copy
 * must carry status -2.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.obtezo.zuoyeshenqi.afanti.basicclass.Question;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A new photo question is stored locally as pending (status -2, no cost time yet) before any upload. */
@RunWith(RobolectricTestRunner.class)
public class QuestionHelperTest {

    @Test
    public void createdQuestionIsStoredPending() {
        Question question = QuestionHelper.createQuestion("photo_1.jpg");
        assertEquals(-2, question.getStatus().questionStatus);
        assertEquals(-1, question.getCostTime());

        // The image name serves as the lookup key, so the stored row is found without knowing its
        // id.
        Question stored = AppDatabaseHelper.getDefaultInstance().findQuestionByImageName("photo_1.jpg");
        assertNotNull(stored);
        assertEquals(-2, stored.getStatus().questionStatus);
    }
}
