/*
 * Base for whiteboard screens: holds the selected session type, which defaults to one-to-one, and
 * routes the inherited back handling to each subclass's performBack.
 */
package unnamed;

import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardSocketModel;

public abstract class WhiteBoardBaseFragment extends BaseFragment {
    public WhiteBoardSocketModel.WhiteBoardType selectedType = WhiteBoardSocketModel.WhiteBoardType.OneToOne;

    public void setSelectedType(WhiteBoardSocketModel.WhiteBoardType selectedType) {
        this.selectedType = selectedType;
    }

    public abstract void performBack();

    @Override
    public void handleBack() {
        performBack();
    }

}
