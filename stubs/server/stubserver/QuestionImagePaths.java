package stubserver;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The photo a student takes during a whiteboard session (ConnectionManager.whiteBoardUploadImage,
 * multipart pic + install_id + tutor_id): kept in memory and served back at the url answered, which
 * the app then sends to the teacher.
 */
final class QuestionImagePaths implements Paths {
    private final Map<String, byte[]> images = new LinkedHashMap<String, byte[]>();
    private int next = 1;

    @Override
    public void register(StubServer s) {
        // legacy [{status}, {image_url}]; 1 unknown device, 2 no picture, 4 not the user's record
        s.post("/white_board/wb_submit_question_image/", req -> {
            User me = req.deviceUser();
            if (me == null) return Reply.legacy(AccountPaths.NOT_SIGNED_IN, "用户未登录");
            Sessions.Record r = s.sessions().byId(req.intParam("tutor_id", -1));
            if (r == null || r.studentId != me.id) return Reply.legacy(4, "辅导记录不存在");
            byte[] pic = req.files.get("pic");
            if (pic == null || pic.length == 0) return Reply.legacy(2, "没有上传图片");
            String key;
            synchronized (this) {
                key = r.id + "-" + next++;
                images.put(key, pic);
            }
            return Reply.ok(Json.obj("image_url", req.baseUrl() + "/white_board/question_images/" + key + ".jpg"));
        });
        s.get("/white_board/question_images/{name}", req -> {
            byte[] img;
            synchronized (this) {
                img = images.get(req.pathVar("name").replace(".jpg", ""));
            }
            if (img == null) return Reply.status(404, "not found");
            return Reply.bytes(img, "image/jpeg");
        });
    }

    @Override
    public synchronized void reset() {
        images.clear();
        next = 1;
    }
}
