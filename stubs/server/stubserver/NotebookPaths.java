package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * My notebook: image upload and own notes (FavoriteUploader), notes of a search or a post
 * (CollectionAddRemoveTask), sync (CollectionSynchronizer), exercise results
 * (ExerciseRecordUploader). The app's signature parameters (random_para_name, signature) come
 * from a native stand-in that signs nothing, so none is checked.
 */
final class NotebookPaths implements Paths {
    static final class Note {
        long id;
        long userId;
        int source;
        int status;
        long searchId;
        long postId;
        long created;
        long updated;
        /** the change stamp of the note's last change (the sync cursor) */
        long changed;
        final Map<String, String> fields = new LinkedHashMap<String, String>();
    }

    static final String[] NOTE_FIELDS = {"grade", "subject", "note_question_description", "note_question_image_urls",
            "note_answer_description", "note_answer_image_urls", "note_summary_description", "note_summary_image_urls"};

    private StubServer server;
    private final Map<Long, Note> notes = new LinkedHashMap<Long, Note>();
    private final Map<Long, byte[]> images = new LinkedHashMap<Long, byte[]>();
    private final List<Map<String, Object>> exercises = new ArrayList<Map<String, Object>>();
    private long nextNote;
    private long nextImage;
    private long nextExercise;
    /** the last change stamp given (milliseconds, rising; kept across resets) */
    private long lastChange;

    /**
     * Notes, uploaded images and exercise results live only in memory, so a reset (or register,
     * which calls it) drops them all. Note ids restart at 300001 and image ids at 1.
     */
    @Override
    public synchronized void reset() {
        notes.clear();
        images.clear();
        exercises.clear();
        nextNote = 300001;
        nextImage = 1;
        nextExercise = 1;
    }

    /** the exercise results submitted (for tests) */
    synchronized List<Map<String, Object>> exercises() {
        return new ArrayList<Map<String, Object>>(exercises);
    }

    @Override
    public void register(StubServer s) {
        this.server = s;
        reset();

        // multipart pic (+ image_name): [{status}, {image_url, thumbnail_image_url}]; 2 no image
        s.post("/upload/upload_image/", req -> {
            User me = req.user();
            if (me == null) return Reply.legacy(AccountPaths.NOT_SIGNED_IN, "用户未登录");
            byte[] pic = req.files.get("pic");
            if (pic == null || pic.length == 0) return Reply.legacy(2, "没有上传图片");
            long id;
            synchronized (this) {
                id = nextImage++;
                images.put(id, pic);
            }
            String url = req.baseUrl() + "/upload/images/" + id;
            return Reply.ok(Json.obj("image_url", url, "thumbnail_image_url", url + "?thumb=1"));
        });
        s.get("/upload/images/{id}", req -> {
            byte[] b;
            synchronized (this) {
                b = images.get(num(req.pathVar("id")));
            }
            if (b == null) return Reply.status(404, "not found");
            // The content type is guessed only from bytes 1 and 2, the "PN" of the PNG signature.
            // Any other upload, GIF or WebP included, is served as image/jpeg.
            return Reply.bytes(b, b.length > 3 && b[1] == 'P' && b[2] == 'N' ? "image/png" : "image/jpeg");
        });

        // note_source 1 (own note: grade, subject, descriptions, image urls) or 2 (a search's
        // image_search_id / a post's post_id); status 0 add/update, 1 remove (note_id):
        // [{status}, {note_id, create_time, update_time, status}]; 4 unknown note/search/post
        s.post("/my_notebook/submit_note/", req -> {
            User me = req.user();
            if (me == null) return Reply.legacy(AccountPaths.NOT_SIGNED_IN, "用户未登录");
            int status = req.intParam("status", 0);
            long noteId = num(req.param("note_id", "0"));
            long now = System.currentTimeMillis() / 1000;
            synchronized (this) {
                Note n = noteId > 0 ? notes.get(noteId) : null;
                if (n != null && n.userId != me.id) n = null;
                if (status == 1) {
                    if (n == null) return Reply.legacy(4, "笔记不存在");
                    n.status = 1;
                    n.updated = Math.max(now, n.updated + 1);
                    n.changed = nextChange();
                    return Reply.ok(noteReply(n));
                }
                int source = req.intParam("note_source", 1);
                long searchId = num(req.param("image_search_id", "0"));
                long postId = num(req.param("post_id", "0"));
                if (source == 2) {
                    if (postId > 0 ? s.area(SquarePaths.class).post(postId) == null
                            : searchId <= 0 || s.area(SearchPaths.class).search(searchId) == null) {
                        return Reply.legacy(4, "题目不存在");
                    }
                    for (Note x : notes.values()) {
                        if (x.userId == me.id && x.source == 2 && x.searchId == searchId && x.postId == postId) n = x;
                    }
                }
                if (n == null) {
                    n = new Note();
                    n.id = nextNote++;
                    n.userId = me.id;
                    n.created = now;
                    notes.put(n.id, n);
                }
                n.source = source;
                n.status = 0;
                n.searchId = searchId;
                n.postId = postId;
                n.updated = Math.max(now, n.updated + 1);
                n.changed = nextChange();
                for (String f : NOTE_FIELDS) {
                    if (req.has(f)) n.fields.put(f, req.param(f));
                }
                return Reply.ok(noteReply(n));
            }
        });

        // last_notebook_sync_time: [{status}, {sync_note_list:[notes changed after it],
        // notebook_sync_time: the change stamp of the last note sent}]; a note already sent is
        // not sent again, so a full sync ends with an empty list
        s.post("/my_notebook/sync_notebook/", req -> {
            User me = req.user();
            if (me == null) return Reply.legacy(AccountPaths.NOT_SIGNED_IN, "用户未登录");
            long since = num(req.param("last_notebook_sync_time", "0"));
            long latest = since;
            List<Object> out = new ArrayList<Object>();
            synchronized (this) {
                for (Note n : notes.values()) {
                    if (n.userId != me.id || n.changed <= since) continue;
                    out.add(noteJson(n, req));
                    latest = Math.max(latest, n.changed);
                }
            }
            return Reply.ok(Json.obj("sync_note_list", out, "notebook_sync_time", latest));
        });

        // grade, subject, note_exercise_starttime/endtime, exercise_result (JSON):
        // [{status}, {exercise_statistic_id}]; 2 bad result
        s.post("/my_notebook/submit_exercise_result/", req -> {
            User me = req.user();
            if (me == null) return Reply.legacy(AccountPaths.NOT_SIGNED_IN, "用户未登录");
            Object result;
            try {
                result = Json.parse(req.param("exercise_result", ""));
            } catch (RuntimeException e) {
                result = null;
            }
            if (result == null) return Reply.legacy(2, "练习结果有误");
            long id;
            synchronized (this) {
                id = nextExercise++;
                exercises.add(Json.obj("exercise_statistic_id", id, "user_id", me.id, "grade", req.param("grade", ""),
                        "subject", req.param("subject", ""), "start", num(req.param("note_exercise_starttime", "0")),
                        "end", num(req.param("note_exercise_endtime", "0")), "result", result));
            }
            return Reply.ok(Json.obj("exercise_statistic_id", id));
        });
    }

    private long nextChange() {
        lastChange = Math.max(System.currentTimeMillis(), lastChange + 1);
        return lastChange;
    }

    private static Map<String, Object> noteReply(Note n) {
        return Json.obj("note_id", n.id, "create_time", n.created, "update_time", n.updated, "status", n.status);
    }

    /** the keys Collection.fromCollectionJSON reads */
    private Map<String, Object> noteJson(Note n, Request req) {
        Map<String, Object> m = Json.obj("note_source", n.source, "note_id", n.id, "status", n.status,
                "image_search_id", n.searchId, "post_id", n.postId, "create_time", n.created, "update_time", n.updated);
        for (String f : NOTE_FIELDS) m.put(f, n.fields.containsKey(f) ? n.fields.get(f) : "");
        if (n.searchId > 0) {
            SearchPaths.Search se = server.area(SearchPaths.class).search(n.searchId);
            if (se != null) {
                Map<String, Object> q = se.question;
                String img = req.baseUrl() + "/image_search/images/" + se.id;
                Map<String, Object> d = Json.obj("is_figured_out", q == null ? 0 : 1, "thumbnail_url", img, "photo_url", img,
                        "share_url", req.baseUrl() + "/image_search/share/" + se.id + "/", "recognized_tag", q == null ? 0 : 1,
                        "enabled_to_square", 1);
                if (q != null) {
                    d.put("cost_time", q.get("cost_time"));
                    d.put("subject", q.get("subject"));
                    d.put("grade", q.get("grade"));
                    d.put("abstract", q.get("abstract"));
                    d.put("knowledge_point", q.get("knowledge_point"));
                }
                m.put("image_search_detail", Json.write(d));
            }
        }
        if (n.postId > 0) {
            SquarePaths.Post p = server.area(SquarePaths.class).post(n.postId);
            if (p != null) {
                User a = server.users().byId(p.userId);
                m.put("post_detail", Json.write(Json.obj("user_id", p.userId, "user_name", a == null ? "" : a.name,
                        "user_photo_url", a == null ? "" : a.avatar, "thumbnail_url", req.baseUrl() + "/post/images/" + p.id,
                        "grade", p.grade, "subject", p.subject, "title", p.title)));
            }
        }
        return m;
    }

    private static long num(Object o) {
        try {
            return o == null ? 0 : Long.parseLong(o.toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
