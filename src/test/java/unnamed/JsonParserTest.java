/*
 * Checks that JsonParser and JsonHelper fill pojos by the keys their JsonField annotations name,
 * and that writing uses those keys too. Keys that no field declares are skipped, and fields with
 * no key in the input keep their defaults.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.obtezo.zuoyeshenqi.afanti.basicclass.Banner;
import com.obtezo.zuoyeshenqi.afanti.basicclass.Present;

import org.junit.Test;

/** Server JSON is mapped onto pojos by the keys their JsonField annotations name. */
public class JsonParserTest {

    @Test
    public void jsonFieldKeysFillThePojoAndAbsentKeysLeaveFieldsAlone() {
        // "subTitle" matches no annotated key and is skipped, while "sub_title" sets the subtitle.
        // The items key is absent, so items stay null.
        Present present = new JsonParser().fromJson(
                "{\"title\":\"Gift\",\"sub_title\":\"for you\",\"remain_balance\":250,\"subTitle\":\"ignored\"}",
                Present.class);
        assertEquals("Gift", present.getTitle());
        assertEquals("for you", present.getSubTitle());
        assertEquals(250, present.getRemainBalance());
        assertNull(present.getItems());

        // Through the static JsonHelper, teacher_id fills teacherId. post_id is absent and stays
        // 0.
        Banner banner = JsonHelper.fromJson("{\"teacher_id\":7,\"image_url\":\"http://x/b.png\"}", Banner.class);
        assertEquals(7, banner.teacherId);
        assertEquals("http://x/b.png", banner.image_url);
        assertEquals(0, banner.post_id);
    }

    @Test
    public void writesTheAnnotatedKeys() {
        Present present = new Present();
        present.setSubTitle("s");
        // Only subTitle was set, yet both int fields are written as 0. The null title and items do
        // not appear in the output.
        assertEquals("{\"sub_title\":\"s\",\"remain_balance\":0,\"show_remain_balance\":0}",
                new JsonParser().toJson(present));
    }
}
