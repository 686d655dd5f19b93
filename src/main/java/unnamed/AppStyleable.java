/*
 * Gathers the R.styleable arrays of the custom views in one nested class, so views obtain their
 * XML attributes through these names.
 */
package unnamed;

import com.obtezo.toptutor.R;

/**
 * The styleable arrays custom views read their XML attributes through (values/attrs_ui.xml).
 */
public class AppStyleable {

    /**
     * Each field refers to the same int array as its R.styleable counterpart, so the attribute
     * indexes generated in R stay valid when used with these arrays.
     */
    public static final class ViewStyleable {
        public static final int[] CustomActionBarView = R.styleable.CustomActionBarView;
        public static final int[] FollowImageButton = R.styleable.FollowImageButton;
        public static final int[] CameraOverlay = R.styleable.CameraOverlay;
        public static final int[] FlowLayout = R.styleable.FlowLayout;
        public static final int[] FlowLayout_LayoutParams = R.styleable.FlowLayout_LayoutParams;
        public static final int[] VView = R.styleable.VView;
        public static final int[] AnimDownloadProgressButton = R.styleable.AnimDownloadProgressButton;
        public static final int[] SeekArc = R.styleable.SeekArc;
        public static final int[] PageControlView = R.styleable.PageControlView;
        public static final int[] SmileView = R.styleable.SmileView;
        public static final int[] AwesomeFilterView = R.styleable.AwesomeFilterView;
    }
}
