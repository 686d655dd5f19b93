/*
 * True only for a non-null post whose post type is 0 and that is not flagged as spam.
 */
package unnamed;

import com.obtezo.zuoyeshenqi.afanti.basicclass.Post;

public class PostChecks {
    public static boolean isPlainPost(final Post post) {
        return post != null && post.getPostType() == 0 && !post.isSpam();
    }
}
