/*
 * Plain holder with public, mutable fields; both are null until assigned.
 */
package unnamed;

import java.util.ArrayList;

/**
 * One grade and the subjects offered for it.
 */
public class GradeEntry {
    public String label;
    public ArrayList<String> subjects;
}
