/*
 * Registers the support, update and web-page handlers on a StubServer, and keeps what they receive
 * in memory. The feedback list, the per-caller alive counts, and the upload sizes with the
 * question-image counter each have a lock; the loading page a test sets is a volatile field.
 * Handlers only append to this state or count in it; feedback() lets a test read the list, and
 * reset() empties everything while the registered routes stay. Web pages and the update entry are
 * read through Data on each request, but the set of extra page paths is fixed once, when register
 * runs.
 */
package stubserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Support and background paths: user feedback (WBFeedBackActivity multipart
 * /api/submit_user_feedback/, meta shape; FeedbackActivity / ScreenCaptureFeedback
 * /image_search/submit_user_feedback/, legacy shape), the alive report, statistic-file and
 * question-image uploads, the loading-page settings, the minimum live version
 * (AppUpdateHelper: meta + LiveVersion {app_version, download_url}, from data/app_update.json) and
 * the plain web pages the app opens on its own host (data/web_pages.json). Feedback, alive reports
 * and uploads are kept in memory; {@link #feedback()} lists what was received.
 */
public final class BrowserPaths implements Paths {
    /**
     * store also locks this list, so an id taken from its size and the add that follows happen
     * together: entries get ids 1, 2, 3 in arrival order.
     */
    private final List<Map<String, Object>> feedback = Collections.synchronizedList(new ArrayList<Map<String, Object>>());
    /**
     * Report counts per caller key, read and changed only under synchronized(alive).
     */
    private final Map<String, Integer> alive = new LinkedHashMap<String, Integer>();
    /**
     * Byte size of the last upload per "path:part" key, so a repeat upload overwrites the entry.
     * Its lock also guards questionImages.
     */
    private final Map<String, Integer> uploads = new LinkedHashMap<String, Integer>();
    /**
     * Sent back as image_search_id: the first image after a reset gets 1.
     */
    private int questionImages;
    /** The loading page the server offers (page_type 1, set by a test), or null for none. */
    public volatile Map<String, Object> loadingPage;

    @Override
    public void register(StubServer s) {
        s.any("/api/submit_user_feedback/", req -> {
            String text = req.param("feedback", "").trim();
            // Blank text, after trimming, is refused with meta 2; accepted text is stored as sent,
            // untrimmed.
            if (text.isEmpty()) return Reply.meta(2, "反馈内容不能为空", null);
            Map<String, Object> f = store(req, "wb");
            return Reply.meta(0, "反馈已收到", Json.obj("feedback_id", f.get("id"), "image_count", f.get("image_count")));
        });

        // Stored like the handler above but under channel "search", and answered in the legacy
        // shape without image_count.
        s.any("/image_search/submit_user_feedback/", req -> {
            String text = req.param("feedback", "").trim();
            if (text.isEmpty()) return Reply.legacy(2, "反馈内容不能为空");
            Map<String, Object> f = store(req, "search");
            return Reply.ok(Json.obj("feedback_id", f.get("id")));
        });

        s.any("/today_i_am_alive/", req -> {
            // The key is the install_id parameter, else the signed-in user's id, else "anonymous";
            // a second report from the same install answers alive_count 2.
            String who = req.param("install_id", req.user() == null ? "anonymous" : String.valueOf(req.user().id));
            synchronized (alive) {
                Integer n = alive.get(who);
                alive.put(who, n == null ? 1 : n + 1);
                return Reply.ok(Json.obj("alive_count", alive.get(who)));
            }
        });

        // The file_name parameter names the multipart part to read. When it is missing the part ""
        // is looked for, which is normally absent, so the answer is status 2.
        s.any("/submit_statistic_file/", req -> upload(req, req.param("file_name", "")));

        // TestCompressService: each question image received becomes a new image search
        s.any("/image_search/submit_question_image/", req -> {
            Reply stored = upload(req, "pic");
            // A missing or empty pic returns upload's status-2 reply and leaves the counter
            // unchanged.
            if (!req.files.containsKey("pic") || req.files.get("pic").length == 0) return stored;
            synchronized (uploads) {
                questionImages++;
                return Reply.ok(Json.obj("image_search_id", questionImages, "image_name", req.param("image_name")));
            }
        });

        // This path and the next give the same data: a legacy reply here, a meta reply there.
        s.any("/get_app_loading_page/", req -> Reply.ok(loadingPage(req)));

        // LoadingPagesInflater posts (FormRequest's default method)
        s.any("/system/get_loading_pages/", req -> Reply.meta(0, "", loadingPage(req)));

        s.get("/api/live/v1/versions/min", req -> {
            Map<String, Object> latest = Data.object("app_update.json");
            // update_url is passed through Data.withBase with this request's base URL before it is
            // sent as download_url.
            Object url = Data.withBase(latest.get("update_url"), req.baseUrl());
            return Reply.meta(0, "", Json.obj("app_version", latest.get("internal_version"), "download_url", url));
        });

        // BaseBrowserActivity.loadShareScript: defines getShareInfo(), which hands the page's title,
        // address and description to the bridge (obtezo.setShareData) and opens the share dialog.
        s.get("/search/static/js/getShareInfo.js", req -> Reply.bytes((
                "function getShareInfo(){var d=document.querySelector('meta[name=description]');"
                + "var info={shared_title:document.title,shared_url:location.href,"
                + "shared_content:d?d.content:document.title,show_dialog:1,show_icon:1};"
                + "obtezo.setShareData(JSON.stringify([JSON.stringify(info)]));}")
                .getBytes(java.nio.charset.StandardCharsets.UTF_8), "application/javascript"));

        // HelpActivity's default help page (configure_help_url unset)
        s.get("/web/others/subscribe-course/m/170420/help.html", req -> page("help"));

        // Serves a named entry of web_pages.json; a name it lacks answers 404.
        s.get("/web/{page}/", req -> page(req.pathVar("page")));

        // the other pages the app opens on its web host (the home tab's 使用教程 and unpaid
        // diagnosis page, DiagnosisActivity's explanation, the web recharge pages, which pay
        // nothing, a booked class's report) and those the server's data links to, by path
        for (String path : Data.object("web_pages.json").keySet()) {
            // Keys starting with "/" become routes of their own; other keys are reachable only as
            // /web/{name}/. Each lambda looks its page up by the full path key.
            if (path.startsWith("/")) s.get(path, req -> page(path));
        }

        // PracticeNewActivity's question page, filled and read through its script
        s.get("/web/fudao/m/170718/exam.html", req -> Reply.bytes(Data.bytes("exam.html"), "text/html; charset=utf-8"));

        // the update app_update.json offers: this app's package, made by the build
        s.get("/static/apk/{file}", req -> String.valueOf(Data.object("app_update.json").get("update_url"))
                .endsWith("/" + req.pathVar("file")) ? download("packages/toptutor.apk", req) : Reply.status(404, "no such file"));
    }

    /** A package of the build (data/packages/), from the byte a Range header asks for (UpdateDownloader resumes). */
    static Reply download(String name, Request req) {
        // A package missing from the build data answers 404.
        byte[] data = Data.bytes(name);
        if (data == null) return Reply.status(404, "no such file");
        String range = req.header("Range");
        // Only the open form "bytes=N-" is honoured; "bytes=0-99", several ranges or no header all
        // serve from byte 0.
        int from = range != null && range.matches("bytes=\\d+-") ? Integer.parseInt(range.substring(6, range.length() - 1)) : 0;
        String type = "application/vnd.android.package-archive";
        // A start of 0 or past the end sends the whole file with status 200. A 5000-byte file
        // asked from "bytes=1000-" gets 206 with 4000 bytes and Content-Range "bytes
        // 1000-4999/5000".
        if (from == 0 || from >= data.length) return Reply.bytes(data, type);
        Reply part = Reply.bytes(java.util.Arrays.copyOfRange(data, from, data.length), type);
        part.code = 206;
        return part.header("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
    }

    /** A page of data/web_pages.json as HTML; 404 for a name it lacks. */
    private static Reply page(String name) {
        // A non-object entry, or a missing one, answers 404 like an unknown name.
        Object page = Data.object("web_pages.json").get(name);
        if (!(page instanceof Map)) return Reply.status(404, "no such page");
        Map<?, ?> p = (Map<?, ?>) page;
        // Title and body go into the HTML without escaping, so markup in the data file is rendered
        // as markup.
        return Reply.bytes(("<html><head><meta charset=\"utf-8\"><title>" + p.get("title") + "</title></head><body><h1>"
                + p.get("title") + "</h1><p>" + p.get("body") + "</p></body></html>").getBytes(java.nio.charset.StandardCharsets.UTF_8),
                "text/html; charset=utf-8");
    }

    /** The feedback received since the last reset, oldest first. */
    public List<Map<String, Object>> feedback() {
        // Returns a copy taken under the list's lock, so a caller can iterate it while requests
        // keep adding entries.
        synchronized (feedback) {
            return new ArrayList<Map<String, Object>>(feedback);
        }
    }

    private Map<String, Object> store(Request req, String channel) {
        Map<String, Object> f = new LinkedHashMap<String, Object>();
        synchronized (feedback) {
            f.put("id", feedback.size() + 1);
            f.put("channel", channel);
            f.put("user_id", req.user() == null ? null : req.user().id);
            f.put("feedback_type", req.param("feedback_type"));
            f.put("feedback", req.param("feedback"));
            f.put("contact_info", req.param("contact_info"));
            f.put("tutor_record_id", req.param("tutor_record_id"));
            // Counts every multipart file of the request, whatever its part name.
            f.put("image_count", req.files.size());
            f.put("image_names", new ArrayList<String>(req.files.keySet()));
            feedback.add(f);
        }
        return f;
    }

    private Reply upload(Request req, String part) {
        byte[] data = req.files.get(part);
        // A missing or empty part answers legacy status 2 and records nothing.
        if (data == null || data.length == 0) return Reply.legacy(2, "没有收到文件");
        synchronized (uploads) {
            uploads.put(req.path + ":" + part, data.length);
        }
        return Reply.ok(Json.obj("name", part, "size", data.length));
    }

    private Object loadingPage(Request req) {
        // The volatile field is read once, so the null check and the use see the same map even if
        // a test replaces it meanwhile. With no page set, the answer is page_type 0.
        Map<String, Object> page = loadingPage;
        if (page == null) return Json.obj("page_type", 0);
        Object out = Data.withBase(page, req.baseUrl());
        return out;
    }

    @Override
    public void reset() {
        // Clears all received data and the counter, and removes the loading page, but keeps every
        // registered route.
        feedback.clear();
        synchronized (alive) {
            alive.clear();
        }
        synchronized (uploads) {
            uploads.clear();
            questionImages = 0;
        }
        loadingPage = null;
    }
}
