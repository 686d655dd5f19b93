package unnamed;

import com.obtezo.zuoyeshenqi.afanti.basicclass.User;

public interface CollectionItem {

    /**
     * View type constants for getCollectionListViewType: 0 is default, 1 is text and 2 is image.
     * Keep the three values distinct.
     */
    public static final int VIEW_TYPE_TEXT = 1;
    public static final int VIEW_TYPE_IMAGE = 2;
    public static final int VIEW_TYPE_DEFAULT = 0;

    User getUser();

    int getAskableType();

    String getKnowledgePoint();

    String getDisplayTime();

    String getGrade();

    String getSubject();

    String getQuestionInformation();

    long getCollectionId();

    /**
     * @return The type of view to show for a collection in a ListView or GridView.
     */
    int getCollectionListViewType();

    QuestionListItem getStatus();

    /**
     * @return An array of urls.
     */
    String[] getAccessImageInCollectionListView();
}
