/*
 * Plain holder for a name with two integers, a count and a total; nothing here relates count to
 * total or keeps it within the total.
 */
package unnamed;

public class SummaryItem {
    private String name;
    private int count;
    private int total;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }
}
