/*
 * Loads question, post, discussion and collection thumbnails into ImageViews through Universal
 * Image Loader, and can download an image URL to a file. The display methods resolve a URL and
 * pass it to loadUrlIntoWithUIL. For a question or post, a local client image name wins over the
 * remote photo URL. Each load first builds a fresh DisplayImageOptions into the shared
 * displayOptions field, then hands it to the loader. Every instance comes through the holder-class
 * singleton, so that field is shared by all callers.
 */
package unnamed;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.basicclass.Collection;
import com.obtezo.zuoyeshenqi.afanti.basicclass.Post;
import com.obtezo.zuoyeshenqi.afanti.basicclass.Question;
import com.obtezo.zuoyeshenqi.afanti.basicclass.UploadableImage;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

@Deprecated
public class ImageLoaderHelper {
    private static final String TAG = "ImageLoader";
    /**
     * Used as the loading, empty-URI and failure image by the display methods, whatever
     * placeholder they are given.
     */
    private static final int LOADING_PLACEHOLDER  = R.drawable.question_thumb_background;
    /**
     * Overwritten by buildOptions or buildStretchedOptions just before each displayImage call,
     * which reads it right away.
     */
    private DisplayImageOptions displayOptions = null;

    private ImageLoaderHelper(){}

    /**
     * The JVM sets up this class, and so INSTANCE, only when getInstance first touches it, which
     * gives lazy one-time creation with no explicit locking.
     */
    static class SingletonHolder {
        private static ImageLoaderHelper INSTANCE = new ImageLoaderHelper();

        private SingletonHolder() {}
    }

    public static ImageLoaderHelper getInstance(){
        return SingletonHolder.INSTANCE;
    }

    ///////////////////////////////////////////////////////
    // BEGIN these modules handles UIL stuff

    public void displayQuestion(ImageView v, Question question, int width, int height){
        loadQuestionOrPostWithUILforced(v, question, null, width, height);
    }

    public void displayPost(ImageView v, Post post, int width, int height){
        loadQuestionOrPostWithUILforced(v, null, post, width, height);
    }

    public void displayImageSource(ImageView v, Discussion discussion, int width, int height) {
        // The URL comes from the discussion's first thumbnail.
        if(v == null || discussion == null) return;
        String url = discussion.getFirstThumbnailUrl();
        String clientImageName = discussion.getFirstImageUrl();
        loadUrlIntoWithUIL(url, v, LOADING_PLACEHOLDER, height);
    }

    public void displayCollection(ImageView v, Collection collection, int width, int height) {
        if(collection == null) return;
        // A question or post takes precedence. The first image of the question part is used only
        // when both are null.
        if (collection.getQuestion() != null || collection.getPost() != null) {
            loadQuestionOrPostWithUILforced(v, collection.getQuestion(), collection.getPost(), width, height);
        } else if (collection.getQuestionPart() != null) {
            UploadableImage uploadableImage[] = collection.getQuestionPart().getImages();
            // An empty or null image array loads nothing and leaves the view as it is.
            if (uploadableImage != null && uploadableImage.length > 0) {
                UploadableImage uploadableImg = uploadableImage[0];
                String clientImageName = uploadableImg.getClientImageName();
                String url = uploadableImg.getUrl();
                loadUrlIntoWithUIL(url, v, LOADING_PLACEHOLDER, height);
            }
        }
    }

    private void loadQuestionOrPost(ImageView v, Question question, Post post,
                                         int width, int height, final boolean forced) {
        String clientImageName = resolveClientImageName(question, post);
        String photoUrl = resolvePhotoUrl(question, post);

        AppLog.logDebug(TAG, "loadImage, clientImageName is " + clientImageName + " photoUrl is " + photoUrl);

        String url;
        if(clientImageName != null){
            url = "file://" + clientImageName;
        } else {
            // This may be null. The loader then shows the placeholder, because it is set for empty
            // URIs.
            url = photoUrl;
        }
        loadUrlIntoWithUIL(url, v, LOADING_PLACEHOLDER, height);
    }

    public void loadQuestionOrPostWithUIL(ImageView v, Question question, Post post,
                                          int width, int height) {
        loadQuestionOrPost(v, question, post, width, height, false);
    }

    public void loadQuestionOrPostWithUILforced(ImageView v, Question question, Post post,
                                                int width, int height) {
        loadQuestionOrPost(v, question, post, width, height, true);
    }

    public void loadUrlWithUILplaceHolder(ImageView imageView, String url, int placeHolder){
        loadUrlIntoWithUIL(url, imageView, LOADING_PLACEHOLDER, placeHolder);
    }

    /**
     * The question's title is used as the local image name. When that is absent, the post's own
     * client image name is used, and after that the title of the question QuestionManager finds
     * for the post. Returns null if none of these yields a value.
     */
    private String resolveClientImageName(Question question, Post post) {
        String clientImageName = null;
        if(question != null){
            clientImageName = question.getTitle();
        }
        if(clientImageName == null && post != null){
            if (post.getClientImageName() != null) {
                clientImageName = post.getClientImageName();
            } else {
                // if it is a pair, then none local image can be loaded, so get its answered question
                Question q = QuestionManager.getInstance().getQuestionByPost(post,
                        LeshangxueApplication.getGlobalContext());
                if (q != null) {
                    clientImageName = q.getTitle();
                }
            }
        }
        return clientImageName;
    }

    /**
     * The question's URL is preferred, and the post's is a fallback.
     */
    private String resolvePhotoUrl(Question question, Post post) {
        String photoUrl = null;
        if(question != null){
            photoUrl = question.getPhotoUrl();
        }
        if(photoUrl == null && post != null){
            photoUrl = post.getPhotoUrl();
        }
        return photoUrl;
    }

    /**
     * Returns the full saved path, or null on any exception. A file that was partly written is
     * deleted before null is returned.
     */
    public String downloadToFile(String imageUrl) {
        InputStream inputStream = null;
        String savedImgName = null;
        String photoPath = null;
        try {
            // setup connection
            URL url = new URL(imageUrl);
            URLConnection connection = url.openConnection();
            // The connect timeout is 30 s and the read timeout is 50 s. A stalled server ends in
            // the catch block.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(50000);
            inputStream = connection.getInputStream();

            // setup download path
            Long timestamp = System.currentTimeMillis();
            // The name is the current time in milliseconds plus ".jpg", for example
            // "<millis>.jpg". Two calls in the same millisecond would produce the same name.
            savedImgName = timestamp + ".jpg";
            String path = StorageUtils.getImageDirPath(LeshangxueApplication.getGlobalContext());
            // This is set before the file is opened, so the catch block can find and delete the
            // partial file.
            photoPath = path + File.separator + savedImgName;

            File file = new File(path, savedImgName);
            FileOutputStream outstream = new FileOutputStream(file);
            BufferedInputStream bis = new BufferedInputStream(inputStream);
            BufferedOutputStream bos = new BufferedOutputStream(outstream);

            // download
            byte[] buffer = new byte[1024];
            int nextByte = 0;
            // While at least 1024 bytes can be read without blocking, whole blocks are copied.
            // Only the count actually read is written, so a short read still copies correctly.
            while(bis.available()>=1024){
                int count = bis.read(buffer);
                bos.write(buffer, 0, count);
            }
            // The rest is copied byte by byte until the end of the stream (-1).
            while((nextByte = bis.read()) != -1)
                bos.write(nextByte);
            bos.flush();
            bis.close();
            bos.close();
            AppLog.logInfo(TAG, "downLoadImageToFile " + path + File.separator + savedImgName);
            return photoPath;
        } catch (Exception e) {
            AppLog.logVerbose(TAG, "downLoadImageToFile() error " + e.toString());
            if (photoPath != null) {
                File file = new File(photoPath);
                if(file.exists()){
                    file.delete();
                }
            }
            return null;
        }
    }

    /**
     * Caches in memory and on disk and does no scaling. RGB_565 uses 2 bytes per pixel instead of
     * 4, and there is a 100 ms delay before loading starts.
     */
    private void buildOptions(int placeHolder){
        displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(placeHolder)
                .showImageForEmptyUri(placeHolder)
                .showImageOnFail(placeHolder)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.NONE)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .delayBeforeLoading(100)
                .build();
    }

    public void loadUrlIntoWithUIL(String url, ImageView v, int placeHolder, int phh){
        // The tag holds the last URL requested for this view. Asking again for the same URL does
        // nothing, which avoids reloading recycled views. The phh argument is not read.
        if (v == null || (v.getTag() != null && v.getTag().equals(url))) {
            return; // no need to load
        } else {
            buildOptions(placeHolder);
            // Passing false tells the wrapper not to check the view's actual size.
            ImageLoader.getInstance().displayImage(url, new ImageViewAware(v, false), displayOptions);
            // The tag is set after the request so the next call with the same URL returns early.
            v.setTag(url);
            AppLog.logDebug(TAG, "useUIL " + url);
        }
    }


    /**
     * Same as buildOptions, except that images are stretched to fill the target size exactly.
     */
    private void buildStretchedOptions(int placeHolder){
        displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(placeHolder)
                .showImageForEmptyUri(placeHolder)
                .showImageOnFail(placeHolder)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .delayBeforeLoading(100)
                .build();
    }


    /**
     * Same flow as loadUrlIntoWithUIL, but with the stretched options. Because it shares the tag
     * check, a URL already loaded by either method is skipped.
     */
    public void loadUrlIntoIntoWithUILStretched(String url, ImageView v, int placeHolder, int phh) {
        if (v == null || (v.getTag() != null && v.getTag().equals(url))) {
            return; // no need to load
        } else {
            buildStretchedOptions(placeHolder);
            ImageLoader.getInstance().displayImage(url, new ImageViewAware(v, false), displayOptions);
            v.setTag(url);
            AppLog.logDebug(TAG, "useUIL " + url);
        }
    }
    // END these modules handles UIL stuff
    //////////////////////////////////////////////////////
}
