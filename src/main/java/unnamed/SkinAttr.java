/*
 * Pairs one skin attribute type with a resource name, and applies the pair to a view by handing
 * both to the type's own apply.
 */
package unnamed;

import android.view.View;

import com.obtezo.zuoyeshenqi.afanti.skin.entity.SkinAttrType;

public class SkinAttr {

    String resName;
    SkinAttrType attrType;


    public SkinAttr(SkinAttrType attrType, String resName) {
        this.resName = resName;
        this.attrType = attrType;
    }

    public SkinAttrType getAttrType() {
        return attrType;
    }

    /**
     * attrType must be non-null here, since it is used without a check.
     */
    public void apply(View view) {

        attrType.apply(view, resName);
    }


    @Override
    public String toString() {
        return "SkinAttr{" +
                "resName='" + resName + '\'' +
                ", attrType=" + attrType +
                '}';
    }
}
