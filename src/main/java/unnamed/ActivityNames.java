/*
 * Defines two activity name strings as public constants so other code shares one spelling.
 */
package unnamed;

public class ActivityNames {

    public static final String SQUARE_ACTIVITY = "QuestionSquareActivity";

    public static final String DETAIL_ACTIVITY = "QuestionDetailActivity";

}
