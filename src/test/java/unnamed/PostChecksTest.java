/*
 * Checks PostChecks.isPlainPost on three cases: a type-0 post before and after it is marked spam,
 * a type-1 post, and null. Only the unmarked type-0 post passes.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obtezo.zuoyeshenqi.afanti.basicclass.Post;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Replies go to the asker only on a plain post: type 0 and not spam; anything else (or no post) is not plain. */
@RunWith(RobolectricTestRunner.class)
public class PostChecksTest {

    @Test
    public void onlyTypeZeroNonSpamPostIsPlain() {
        Post post = new Post();
        post.setPostType(0);
        assertTrue(PostChecks.isPlainPost(post));

        // The spam mark is set through setPostTarget with Post.TYPE_SPAM, not through the post
        // type.
        post.setPostTarget(Post.TYPE_SPAM);
        assertFalse(PostChecks.isPlainPost(post));

        Post teacherPost = new Post();
        teacherPost.setPostType(1);
        assertFalse(PostChecks.isPlainPost(teacherPost));
        assertFalse(PostChecks.isPlainPost(null));
    }
}
