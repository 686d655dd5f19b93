/*
 * Labels a list of URL strings through two public fields, both null until assigned.
 */
package unnamed;

import java.util.ArrayList;

public class UrlGroup {
    public String label;
    public ArrayList<String> urls;
}
