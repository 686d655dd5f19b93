/*
 * Holds the name prefix that marks resources to rewrite per skin.
 */
package unnamed;

public class SkinResourceKeys {

    public static final String SKIN_RESOURCE_PREFIX = "skin_";

    public static final String BACKGROUND_KEY = "background";

}
