package unnamed;

/**
 * A collection item that is also a search result, with a shortcut to its question id.
 */
public interface SearchResult extends CollectionItem {
    /**
     * A shortcut method to retrieve the id of the result.
     *
     * @return Returns the id of the result
     */
    long getSearchResultQuestionId();
}
