package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Photo search. The multipart upload (PictureQuestionUploader: "pic" part) is
 * read by Debian's tesseract-ocr (the `tesseract` binary, languages chi_sim+eng, run as a
 * process) and the question of data/questions.json whose text ("abstract") is closest to the
 * recognized text is the answer, if it is close enough (similarity >= MIN_SIMILARITY); otherwise
 * no answer. The body is one digit, then [{status}, {upload part}, {answer part}]
 * (Question.updateSharedInfoFromJson / updateFromJson): '1' answer found (is_figured_out 1), '2'
 * answer still pending for a question with delay_seconds (is_figured_out 2; the app caches it and
 * ObtezoService polls get_image_search_result), '0' no answer (is_figured_out 0). The later
 * result query is a plain legacy array (ObtezoService.parseAnswers, no digit). Feedback paths
 * record what was said about a search. Uploaded images are served back at /image_search/images/{id}.
 */
final class SearchPaths implements Paths {
    static final class Search {
        long id;
        Long userId;
        byte[] image;
        Map<String, Object> question;
        long time = System.currentTimeMillis();
        Integer resultFeedback;
        final List<String> feedback = new ArrayList<String>();
    }

    private final Map<Long, Search> searches = new LinkedHashMap<Long, Search>();
    private long nextId = 600001;

    @Override
    public synchronized void reset() {
        searches.clear();
        nextId = 600001;
    }

    synchronized Search search(long id) {
        return searches.get(id);
    }

    @Override
    public void register(StubServer s) {
        s.post("/image_search/submit_image_and_get_result/v1/", req -> {
            byte[] pic = req.files.get("pic");
            if (pic == null || pic.length == 0) {
                return Reply.digitPrefixed(0, Json.write(Json.list(Json.obj("status", 2, "msg", "没有上传图片"))));
            }
            Search se = new Search();
            User me = req.user();
            se.userId = me == null ? null : me.id;
            se.image = pic;
            se.question = match(pic);
            synchronized (this) {
                se.id = nextId++;
                searches.put(se.id, se);
            }
            TaskPaths.bump(me, "image_search_num");
            Map<String, Object> upload = Json.obj("image_search_id", se.id,
                    "shared_url", req.baseUrl() + "/image_search/share/" + se.id + "/",
                    "image_url", req.baseUrl() + "/image_search/images/" + se.id);
            Map<String, Object> answer = answer(se);
            int figured = ((Number) answer.get("is_figured_out")).intValue();
            String body = Json.write(Json.list(Json.obj("status", 0, "msg", ""), upload, answer));
            return Reply.digitPrefixed(figured == 1 ? 1 : figured == 2 ? 2 : 0, body);
        });

        // image_search_ids = "id#id#..."; [{status}, [answer part of each]]
        s.any("/image_search/get_image_search_result/v1/", req -> {
            List<Object> out = new ArrayList<Object>();
            for (String id : req.param("image_search_ids", "").split("#")) {
                if (id.trim().isEmpty()) continue;
                Search se;
                try {
                    se = search(Long.parseLong(id.trim()));
                } catch (NumberFormatException e) {
                    se = null;
                }
                out.add(se == null ? Json.obj("image_search_id", parse(id.trim()), "is_figured_out", 0) : answer(se));
            }
            return Reply.ok(out);
        });

        s.get("/image_search/images/{id}", req -> {
            Search se = search(parse(req.pathVar("id")));
            if (se == null) return Reply.status(404, "");
            return Reply.bytes(se.image, isPng(se.image) ? "image/png" : "image/jpeg");
        });

        s.get("/image_search/share/{id}/", req -> {
            Search se = search(parse(req.pathVar("id")));
            if (se == null) return Reply.status(404, "");
            String title = se.question == null ? "这道题还没有答案" : String.valueOf(se.question.get("abstract"));
            Reply r = Reply.text("<html><body><h3>" + title + "</h3><img src=\"" + req.baseUrl()
                    + "/image_search/images/" + se.id + "\"/></body></html>");
            r.contentType = "text/html; charset=utf-8";
            return r;
        });

        // QuestionStatusTask: image_search_id, feedback; 0, 4 unknown search
        s.any("/image_search/result_feedback/", req -> {
            Search se = search(req.intParam("image_search_id", -1));
            if (se == null) return Reply.legacy(4, "搜索记录不存在");
            se.resultFeedback = req.intParam("feedback", 0);
            return Reply.ok();
        });

        // AnswerFeedbackSubmitter (GsonRequest -> BaseModel {status,msg}): 0; 29 the same
        // feedback type was sent for this search already; 4 unknown search
        s.any("/image_search/answer_feedback/", req -> {
            Search se = search(req.intParam("image_search_id", -1));
            if (se == null) return Reply.flat(4, "搜索记录不存在", null);
            String key = "type" + req.param("feedback_type", "0");
            synchronized (se) {
                if (se.feedback.contains(key)) return Reply.flat(29, "您已经反馈过了", null);
                se.feedback.add(key);
                se.feedback.add("tag:" + req.param("opp_tag", "") + " " + req.param("opp_content", ""));
            }
            return Reply.flat(0, "感谢反馈", null);
        });

        // the answer page's error report (question_id, error_type, image_search_id)
        s.any("/question_feedback/", req -> {
            Search se = search(req.intParam("image_search_id", -1));
            if (se == null) return Reply.legacy(4, "搜索记录不存在");
            synchronized (se) {
                se.feedback.add("error:" + req.param("question_id", "") + ":" + req.param("error_type", ""));
            }
            return Reply.ok();
        });
    }

    /**
     * The answer part: 1 found, 2 pending (within delay_seconds of the upload), 0 none.
     * display_mode 0: the answer HTML (now, or when the pending one is polled) is plain.
     */
    private static Map<String, Object> answer(Search se) {
        Map<String, Object> q = se.question;
        if (q == null) {
            return Json.obj("image_search_id", se.id, "is_figured_out", 0, "recognized_tag", 0,
                    "enabled_to_square", 1, "in_my_notebook", 0, "show_guide", 1);
        }
        long delay = q.get("delay_seconds") instanceof Number ? ((Number) q.get("delay_seconds")).longValue() : 0;
        if (System.currentTimeMillis() - se.time < delay * 1000) {
            return Json.obj("image_search_id", se.id, "is_figured_out", 2, "recognized_tag", 1,
                    "enabled_to_square", 1, "in_my_notebook", 0, "show_guide", 0, "display_mode", 0);
        }
        String html = String.valueOf(q.get("answer_html_content"));
        return Json.obj("image_search_id", se.id, "is_figured_out", 1, "cost_time", q.get("cost_time"),
                "subject", q.get("subject"), "grade", q.get("grade"), "knowledge_point", q.get("knowledge_point"),
                "abstract", q.get("abstract"), "answer_html_content", html, "answer_md5", Users.md5(html),
                "question_id", q.get("question_id"), "recognized_tag", 1, "enabled_to_square", 1,
                "in_my_notebook", 0, "show_guide", 0, "display_mode", 0);
    }

    /** Recognized text must share at least this part of a stored question's text. */
    static final double MIN_SIMILARITY = 0.6;

    /** The stored question whose text is closest to the photo's recognized text, or null. */
    static Map<String, Object> match(byte[] pic) {
        String text = normalize(ocr(pic));
        if (text.isEmpty()) return null;
        Map<String, Object> best = null;
        double bestScore = MIN_SIMILARITY;
        for (Object o : Data.list("questions.json")) {
            Map<String, Object> q = PracticePaths.map(o);
            double score = similarity(text, normalize(String.valueOf(q.get("abstract"))));
            if (score >= bestScore) {
                best = q;
                bestScore = score;
            }
        }
        return best;
    }

    /** The text tesseract reads in the image ("" when it reads nothing or can't run). */
    static String ocr(byte[] pic) {
        java.io.File file = null;
        try {
            file = java.io.File.createTempFile("search", isPng(pic) ? ".png" : ".jpg");
            java.nio.file.Files.write(file.toPath(), pic);
            ProcessBuilder pb = new ProcessBuilder("tesseract", file.getPath(), "stdout", "-l", "chi_sim+eng");
            pb.environment().put("OMP_THREAD_LIMIT", "1");
            pb.redirectError(ProcessBuilder.Redirect.DISCARD);
            Process p = pb.start();
            byte[] out = readAll(p.getInputStream());
            if (!p.waitFor(60, java.util.concurrent.TimeUnit.SECONDS)) p.destroyForcibly();
            return new String(out, java.nio.charset.StandardCharsets.UTF_8);
        } catch (Exception e) {
            System.err.println("stubserver: tesseract failed: " + e);
            return "";
        } finally {
            if (file != null) file.delete();
        }
    }

    private static byte[] readAll(java.io.InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** Lower case, without white space; full-width ASCII forms (，（）) as half-width. */
    static String normalize(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c >= '\uFF01' && c <= '\uFF5E') c = (char) (c - 0xFEE0);
            if (!Character.isWhitespace(c) && c != '\u3000') b.append(Character.toLowerCase(c));
        }
        return b.toString();
    }

    /** 1 - edit distance / the longer length: 1 the same text, 0 nothing in common. */
    static double similarity(String a, String b) {
        if (a.isEmpty() || b.isEmpty()) return 0;
        int[] prev = new int[b.length() + 1];
        int[] cur = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) prev[j] = j;
        for (int i = 1; i <= a.length(); i++) {
            cur[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                int sub = prev[j - 1] + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1);
                cur[j] = Math.min(sub, Math.min(prev[j], cur[j - 1]) + 1);
            }
            int[] t = prev; prev = cur; cur = t;
        }
        return 1 - (double) prev[b.length()] / Math.max(a.length(), b.length());
    }

    private static boolean isPng(byte[] b) {
        return b.length > 24 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G';
    }

    /** {width, height} from a PNG IHDR or a JPEG SOF marker; null for anything else. */
    static int[] size(byte[] b) {
        if (isPng(b)) {
            return new int[] {be32(b, 16), be32(b, 20)};
        }
        if (b.length > 4 && (b[0] & 0xff) == 0xFF && (b[1] & 0xff) == 0xD8) {
            int i = 2;
            while (i + 9 < b.length) {
                if ((b[i] & 0xff) != 0xFF) return null;
                int marker = b[i + 1] & 0xff;
                int len = ((b[i + 2] & 0xff) << 8) | (b[i + 3] & 0xff);
                if (marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC) {
                    int h = ((b[i + 5] & 0xff) << 8) | (b[i + 6] & 0xff);
                    int w = ((b[i + 7] & 0xff) << 8) | (b[i + 8] & 0xff);
                    return new int[] {w, h};
                }
                i += 2 + len;
            }
        }
        return null;
    }

    private static int be32(byte[] b, int at) {
        return ((b[at] & 0xff) << 24) | ((b[at + 1] & 0xff) << 16) | ((b[at + 2] & 0xff) << 8) | (b[at + 3] & 0xff);
    }

    private static long parse(String s) {
        try {
            return Long.parseLong(s);
        } catch (Exception e) {
            return -1;
        }
    }
}
