/*
 * Holds the table and column names for the English composition history table. The column names
 * equal CompositionHistoryColumns'; only the table differs.
 */
package unnamed;

public class EnglishCompositionHistoryColumns {

    public static final String ENGLISH_COMPOSITION_HISTORY_TABLE = "english_composition_search_history_v1";
    public static final String HISTORY_ID = "history_id";
    public static final String SEARCH_HISTORY_CONTENT = "search_history_content";
    public static final String SEARCH_TIME = "search_time";
}
