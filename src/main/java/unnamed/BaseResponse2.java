/*
 * Base response holding a meta model, which is only read through its getter here.
 */
package unnamed;

public class BaseResponse2 {
    protected BaseModel meta;

    public BaseModel getMeta() {
        return meta;
    }

}
