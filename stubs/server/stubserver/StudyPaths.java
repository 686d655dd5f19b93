package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Study tools: Chinese and English compositions (hot list, keyword search with filters,
 * special papers, collect state, collecting and the collection book, all meta + data; `lang=en` in
 * the query picks the English items) and the online English dictionary (search, collect, the
 * collection list). Items come from data/compositions.json; each signed-in user's collections are
 * kept in memory. Textbook answers: search, answer pages and share page, feedback
 * (data/homework_books.json).
 */
final class StudyPaths implements Paths {
    private static final int PAGE = 10;
    private static final String ANY = "不限";
    /** what the filters of a Chinese search compare, in the app's order (ChineseCompositionSearchActivity) */
    private static final String[] SEARCH_FILTERS = {"stage", "kind", "words"};
    /**
     * the same for each special paper_type (ChineseSpecialCompositionActivity): 1 高考 year and
     * paper, 2 中考 kind and words, 3 小学 grade, kind and words, 4 美文 stage, kind and words
     */
    private static final String[][] SPECIAL_FILTERS = {{}, {"year", "paper"}, {"kind", "words"},
            {"grade", "kind", "words"}, {"stage", "kind", "words"}};

    /** user id -> collected paper ids, in collecting order */
    private final Map<Long, Set<String>> papers = new LinkedHashMap<Long, Set<String>>();
    /** user id -> collected words (word_id -> collection id) */
    private final Map<Long, Map<Long, Long>> words = new LinkedHashMap<Long, Map<Long, Long>>();
    private long nextCollectionId = 1;
    /** textbook answer feedback received */
    final List<Map<String, Object>> feedbacks = new ArrayList<Map<String, Object>>();

    @Override
    public synchronized void reset() {
        papers.clear();
        words.clear();
        feedbacks.clear();
        nextCollectionId = 1;
    }

    @Override
    public void register(StubServer s) {
        s.any("/composition/hot/", req -> {
            boolean en = en(req);
            List<Object> hot = new ArrayList<Object>();
            for (Object o : items(en)) {
                if (hot.size() < PAGE) hot.add(out(map(o), en, req));
            }
            return Reply.meta(0, "", Json.obj("hot_paper", hot,
                    "hot_query", Data.object("compositions.json").get(en ? "en_hot_query" : "zh_hot_query")));
        });

        s.any("/composition/search/", req -> {
            boolean en = en(req);
            String query = req.param("query", "").trim().toLowerCase(Locale.ROOT);
            String[] filters = req.param("filters", "").split("_");
            List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
            for (Object o : items(en)) {
                Map<String, Object> item = map(o);
                if (!query.isEmpty() && !text(item).toLowerCase(Locale.ROOT).contains(query)) continue;
                if (!matchesAll(en ? new String[] {"stage"} : SEARCH_FILTERS, filters, item)) continue;
                found.add(item);
            }
            return Reply.meta(0, "", Json.obj("paper", page(found, req.param("start_id", "0"), en, req)));
        });

        s.any("/composition/special_paper/", req -> {
            boolean en = en(req);
            int paperType = req.intParam("paper_type", 0);
            int subType = req.intParam("sub_type", -1);
            String[] filters = req.param("filters", "").split("_");
            List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
            for (Object o : items(en)) {
                Map<String, Object> item = map(o);
                if (en) {
                    // The app asks 5 (templates of one sub_type = template id) and 6 (proverbs);
                    // items carry type 2 (template) and 3 (proverb).
                    if (num(item.get("type")) != (paperType == 5 ? 2 : paperType == 6 ? 3 : paperType)) continue;
                    if (paperType == 5 && num(item.get("sub_type")) != subType) continue;
                } else {
                    if (num(item.get("paper_type")) != paperType || paperType < 1 || paperType >= SPECIAL_FILTERS.length
                            || !matchesAll(SPECIAL_FILTERS[paperType], filters, item)) continue;
                }
                found.add(item);
            }
            return Reply.meta(0, "", Json.obj("paper", page(found, req.param("start_id", "0"), en, req)));
        });

        s.get("/composition/detail/{id}/", req -> {
            Map<String, Object> item = find(en(req), req.pathVar("id"));
            if (item == null) return Reply.status(404, "not found");
            Object content = item.get("content");
            String body = content != null ? Json.write(content) : item.get("title") + "<p>" + item.get("abstract") + "</p>";
            return Reply.bytes(("<html><body>" + body + "</body></html>").getBytes(java.nio.charset.StandardCharsets.UTF_8),
                    "text/html; charset=utf-8");
        });

        s.any("/composition/collect_status/", req -> {
            User me = req.user();
            if (me == null) return Reply.meta(1, "用户未登录", null);
            boolean collected = collected(me).contains(req.param("paper_id", ""));
            return Reply.meta(0, "", Json.obj("collect_status", collected ? 1 : 0));
        });

        s.any("/composition/collect/", req -> {
            User me = req.user();
            if (me == null) return Reply.meta(1, "用户未登录", null);
            String id = req.param("paper_id", "");
            if (find(en(req), id) == null) return Reply.meta(2, "作文不存在", null);
            synchronized (this) {
                if (req.intParam("action", 0) == 1) collected(me).add(id); else collected(me).remove(id);
            }
            return Reply.meta(0, "", Json.obj("collect_status", collected(me).contains(id) ? 1 : 0));
        });

        s.any("/composition/collection_book/", req -> {
            User me = req.user();
            if (me == null) return Reply.meta(1, "用户未登录", null);
            boolean en = en(req);
            // paper_type (lang=en) is the paging cursor's type (0 on the first page), not a filter.
            List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
            for (String id : new ArrayList<String>(collected(me))) {
                Map<String, Object> item = find(en, id);
                if (item == null) continue;
                found.add(item);
            }
            return Reply.meta(0, "", Json.obj("paper", page(found, req.param("start_id", "0"), en, req)));
        });

        // Textbook answers: search_type 1 by bar code, 2 by grade/subject/book/publisher; paged by
        // the last book_id shown (start_id).
        s.any("/homework/search/", req -> {
            int type = req.intParam("search_type", 0);
            if (type != 1 && type != 2) return Reply.meta(1, "参数错误", null);
            long start = Long.parseLong(req.param("start_id", "0"));
            List<Object> books = new ArrayList<Object>();
            boolean started = start == 0;
            for (Object o : Data.list("homework_books.json")) {
                Map<String, Object> b = map(o);
                if (!started) {
                    started = num(b.get("book_id")) == start;
                    continue;
                }
                boolean hit = type == 1 ? req.param("bar_code", "").equals(b.get("bar_code"))
                        : contains(b.get("grade"), req.param("grade")) && contains(b.get("subject"), req.param("subject"))
                        && contains(b.get("book_name"), req.param("book_name")) && contains(b.get("publish_name"), req.param("publish_name"));
                if (hit && books.size() < PAGE) books.add(book(b, req.baseUrl()));
            }
            return Reply.meta(0, "", Json.obj("books", books));
        });

        s.any("/homework/feedback/", req -> {
            long bookId = Long.parseLong(req.param("book_id", "0"));
            boolean known = false;
            for (Object o : Data.list("homework_books.json")) known |= num(map(o).get("book_id")) == bookId;
            if (!known) return Reply.meta(2, "书本不存在", null);
            if (req.param("feedback", "").isEmpty() && req.param("others", "").trim().isEmpty()) {
                return Reply.meta(3, "请选择或填写反馈内容", null);
            }
            synchronized (this) {
                feedbacks.add(Json.obj("book_id", bookId, "feedback", req.param("feedback", ""), "others", req.param("others", "")));
            }
            return Reply.meta(0, "", Json.obj("book_id", bookId));
        });

        // A book's answer pages (0 is the cover), drawn as a plain image whose size and colour
        // follow the book and page; pages past the book's count are not there.
        s.get("/homework/answers/{id}/{page}", req -> {
            Map<String, Object> b = bookById(req.pathVar("id"));
            String page = req.pathVar("page").replace(".png", "");
            if (b == null || !page.matches("\\d+") || Integer.parseInt(page) >= num(b.get("pages"))) {
                return Reply.status(404, "not found");
            }
            return Reply.bytes(png(60 + Integer.parseInt(page), 80, (int) num(b.get("book_id")) * 0x1F3D5B), "image/png");
        });

        s.get("/homework/share/{id}/", req -> {
            Map<String, Object> b = bookById(req.pathVar("id"));
            if (b == null) return Reply.status(404, "not found");
            return Reply.bytes(("<html><body><h2>" + b.get("book_name") + "</h2><p>" + b.get("publish_name")
                    + "</p></body></html>").getBytes(java.nio.charset.StandardCharsets.UTF_8), "text/html; charset=utf-8");
        });

        // Math videos: the HLS key that MathVideoPlayerActivity's local key server fetches (KEY_URL),
        // Base64 text of 16 bytes derived from the video name; the app decrypts it with its
        // native Code.DD, which the stand-in library leaves undone.
        s.get("/math_video/keys/{name}", req -> {
            try {
                byte[] digest = java.security.MessageDigest.getInstance("MD5")
                        .digest(req.pathVar("name").getBytes(java.nio.charset.StandardCharsets.UTF_8));
                return Reply.text(java.util.Base64.getEncoder().encodeToString(digest));
            } catch (java.security.NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        });

        s.any("/en_words/search/", req -> {
            String asked = req.param("words", "").trim();
            Map<String, Object> word = word(asked);
            if (word == null) return Reply.meta(0, "", Json.obj("is_find", 0));
            User me = req.user();
            boolean collected = me != null && wordsOf(me).containsKey(num(word.get("word_id")));
            String content = "<html><body><h2>" + word.get("word") + "</h2><p>" + word.get("explain") + "</p>"
                    + "<p>" + (collected ? "已收藏" : "未收藏") + "</p></body></html>";
            return Reply.meta(0, "", Json.obj("is_find", 1, "word_id", word.get("word_id"), "content", content,
                    "collected", collected ? 1 : 0));
        });

        s.any("/en_words/collect/", req -> {
            User me = req.user();
            if (me == null) return Reply.meta(1, "用户未登录", null);
            long wordId = Long.parseLong(req.param("word_id", "0"));
            if (wordById(wordId) == null) return Reply.meta(2, "单词不存在", null);
            synchronized (this) {
                if (req.intParam("action", 0) == 1) {
                    if (!wordsOf(me).containsKey(wordId)) wordsOf(me).put(wordId, nextCollectionId++);
                } else {
                    wordsOf(me).remove(wordId);
                }
            }
            return Reply.meta(0, "", Json.obj("collected", wordsOf(me).containsKey(wordId) ? 1 : 0));
        });

        s.any("/en_words/collection/", req -> {
            User me = req.user();
            if (me == null) return Reply.meta(1, "用户未登录", null);
            long start = Long.parseLong(req.param("start_id", "0"));
            List<Object> list = new ArrayList<Object>();
            for (Map.Entry<Long, Long> e : new ArrayList<Map.Entry<Long, Long>>(wordsOf(me).entrySet())) {
                if (e.getValue() <= start || list.size() >= PAGE) continue;
                Map<String, Object> w = wordById(e.getKey());
                list.add(Json.obj("id", e.getValue(), "word", w.get("word"), "explain", w.get("explain"), "collected", 1));
            }
            return Reply.meta(0, "", Json.obj("words", list));
        });
    }

    /** A textbook as HomeworkEntity(String) parses it; its answer pages are numbered images. */
    private static Map<String, Object> book(Map<String, Object> b, String base) {
        List<Object> pages = new ArrayList<Object>();
        for (int i = 0; i < num(b.get("pages")); i++) {
            pages.add(base + "/homework/answers/" + b.get("book_id") + "/" + i + ".png");
        }
        return Json.obj("book_id", b.get("book_id"), "cover_url", base + "/homework/answers/" + b.get("book_id") + "/0.png",
                "book_name", b.get("book_name"), "publish_name", b.get("publish_name"),
                "share_url", base + "/homework/share/" + b.get("book_id") + "/",
                "cover_thumbnail_url", base + "/homework/answers/" + b.get("book_id") + "/0.png",
                "tags", b.get("tags"), "book_detail", pages);
    }

    private static Map<String, Object> bookById(String id) {
        for (Object o : Data.list("homework_books.json")) {
            if (String.valueOf(num(map(o).get("book_id"))).equals(id)) return map(o);
        }
        return null;
    }

    /** A PNG of one colour (0xRRGGBB), made with the JDK's zlib. */
    static byte[] png(int width, int height, int rgb) {
        try {
            java.io.ByteArrayOutputStream raw = new java.io.ByteArrayOutputStream();
            for (int y = 0; y < height; y++) {
                raw.write(0);
                for (int x = 0; x < width; x++) {
                    raw.write(rgb >> 16 & 0xFF);
                    raw.write(rgb >> 8 & 0xFF);
                    raw.write(rgb & 0xFF);
                }
            }
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            java.nio.ByteBuffer header = java.nio.ByteBuffer.allocate(13).putInt(width).putInt(height);
            header.put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0);
            chunk(out, "IHDR", header.array());
            java.io.ByteArrayOutputStream zipped = new java.io.ByteArrayOutputStream();
            java.util.zip.DeflaterOutputStream deflate = new java.util.zip.DeflaterOutputStream(zipped);
            deflate.write(raw.toByteArray());
            deflate.close();
            chunk(out, "IDAT", zipped.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(java.io.ByteArrayOutputStream out, String type, byte[] data) throws java.io.IOException {
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        byte[] name = type.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        crc.update(name);
        crc.update(data);
        out.write(java.nio.ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(name);
        out.write(data);
        out.write(java.nio.ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    private static boolean contains(Object value, String part) {
        return part == null || part.trim().isEmpty() || (value instanceof String && ((String) value).contains(part.trim()));
    }

    private static boolean en(Request req) {
        return "en".equals(req.param("lang", ""));
    }

    private static List<Object> items(boolean en) {
        return list(Data.object("compositions.json").get(en ? "en" : "zh"));
    }

    private static Map<String, Object> find(boolean en, String id) {
        for (Object o : items(en)) {
            if (id.equals(map(o).get("paper_id"))) return map(o);
        }
        return null;
    }

    /**
     * An item as the app parses it: a Chinese paper flat (Paper.parsePaper), an English one with its
     * content (CompositionInfo.parseList, with the user's collect_status for CollectableItem); both
     * with the url of its detail page.
     */
    private Map<String, Object> out(Map<String, Object> item, boolean en, Request req) {
        String url = req.baseUrl() + "/composition/detail/" + item.get("paper_id") + "/" + (en ? "?lang=en" : "");
        if (en) {
            Map<String, Object> content = new LinkedHashMap<String, Object>(map(item.get("content")));
            content.put("url", url);
            User me = req.user();
            content.put("collect_status", me != null && collected(me).contains(item.get("paper_id")) ? 1 : 0);
            return Json.obj("paper_id", item.get("paper_id"), "type", item.get("type"), "content", content);
        }
        return Json.obj("paper_id", item.get("paper_id"), "title", item.get("title"), "abstract", item.get("abstract"),
                "tags", item.get("tags"), "url", url);
    }

    /** All searchable text of an item. */
    private static String text(Map<String, Object> item) {
        Object content = item.get("content");
        return Json.write(content != null ? content : Json.obj("t", item.get("title"), "a", item.get("abstract")));
    }

    /**
     * Whether the item passes each of the "_"-joined filter values the app sends, the i-th value
     * being compared by the i-th criterion: "stage" (小学/初中/高中, the stage of the item's grade),
     * "words" (a word-count range "a-b", or "800" for 800 and more) or a field compared as text.
     */
    private static boolean matchesAll(String[] criteria, String[] filters, Map<String, Object> item) {
        for (int i = 0; i < criteria.length && i < filters.length; i++) {
            String filter = filters[i];
            if (filter.isEmpty() || ANY.equals(filter)) continue;
            String key = criteria[i];
            if (key.equals("stage") ? !filter.equals(stage(String.valueOf(item.get("grade"))))
                    : key.equals("words") ? !inRange(filter, num(item.get("words")))
                    : !filter.equals(String.valueOf(item.get(key)))) return false;
        }
        return true;
    }

    private static String stage(String grade) {
        if (grade.startsWith("初") || grade.matches("[七八九]年级")) return "初中";
        if (grade.startsWith("高")) return "高中";
        return grade.endsWith("年级") ? "小学" : "";
    }

    private static boolean inRange(String range, long words) {
        String[] ends = range.split("-");
        try {
            long from = Long.parseLong(ends[0].trim());
            return words >= from && (ends.length < 2 || words < Long.parseLong(ends[1].trim()));
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** The items after start_id ("0": from the first), at most one page. */
    private List<Object> page(List<Map<String, Object>> items, String startId, boolean en, Request req) {
        int from = 0;
        if (!"0".equals(startId)) {
            from = items.size();
            for (int i = 0; i < items.size(); i++) {
                if (startId.equals(items.get(i).get("paper_id"))) from = i + 1;
            }
        }
        List<Object> out = new ArrayList<Object>();
        for (int i = from; i < items.size() && out.size() < PAGE; i++) {
            out.add(out(items.get(i), en, req));
        }
        return out;
    }

    private synchronized Set<String> collected(User me) {
        Set<String> set = papers.get(me.id);
        if (set == null) {
            set = new LinkedHashSet<String>();
            papers.put(me.id, set);
        }
        return set;
    }

    private synchronized Map<Long, Long> wordsOf(User me) {
        Map<Long, Long> map = words.get(me.id);
        if (map == null) {
            map = new LinkedHashMap<Long, Long>();
            words.put(me.id, map);
        }
        return map;
    }

    private static Map<String, Object> word(String text) {
        for (Object o : list(Data.object("compositions.json").get("words"))) {
            if (text.equalsIgnoreCase((String) map(o).get("word"))) return map(o);
        }
        return null;
    }

    private static Map<String, Object> wordById(long id) {
        for (Object o : list(Data.object("compositions.json").get("words"))) {
            if (num(map(o).get("word_id")) == id) return map(o);
        }
        return null;
    }

    private static long num(Object o) {
        return o instanceof Number ? ((Number) o).longValue() : -1;
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Object o) {
        return (List<Object>) o;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object o) {
        return (Map<String, Object>) o;
    }
}
