/*
 * Callback contract for collection uploads: reports upload result and changes, uploads single
 * images returning a string, and reports per-image status.
 */
package unnamed;

import com.obtezo.zuoyeshenqi.afanti.basicclass.Collection;
import com.obtezo.zuoyeshenqi.afanti.basicclass.UploadableImage;

public interface CollectionUploadCallback {
    void onCollectionUploaded(Collection collection, String status);

    void onCollectionChanged(Collection collection);

    String uploadImage(UploadableImage image);

    void onImageUploaded(UploadableImage image, int status, Collection collection, boolean isAnswerPart);
}
