/*
 * Pairs a SearchResult with an integer position, both set and read through plain accessors.
 */
package unnamed;

public class SearchHit  {
    private SearchResult searchResult;
    private int position;

    public SearchResult getSearchResult() {
        return searchResult;
    }

    public void setSearchResult(SearchResult result) {
        searchResult = result;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

}
