/*
 * Model holding a display config in tipsInfo; the field carries an annotation naming "data".
 */
package unnamed;

public class TipsResponse extends BaseModel {

    @si(a = "data")
    private DisplayConfig tipsInfo;

    public DisplayConfig getTipsInfo() {
        return tipsInfo;
    }

    public void setTipsInfo(DisplayConfig tipsInfo) {
        this.tipsInfo = tipsInfo;
    }
}
