package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Stand-in for the app's server (which can't be had): a JDK HttpServer on 127.0.0.1:18000, the
 * address the app's api_* settings (res/values/api_settings.xml) point at. Each area of paths is
 * a Paths class; the areas are the ones in AREAS plus any further stubserver.*Paths class found
 * beside this class. State lives in memory; reset() restores the seed data.
 */
public final class StubServer {
    public static final String HOST = "127.0.0.1";
    public static final int PORT = 18000;
    /** http://127.0.0.1:18000, every base URL of the app */
    public static final String BASE_URL = "http://" + HOST + ":" + PORT;

    /** The areas of paths, in registration order (first registration of a path wins). */
    private static Paths[] areas() {
        return new Paths[] {
            new CorePaths(),
            new AccountPaths(),
            new UserPaths(),
        };
    }

    private static final String STOP_KEY = "stubserver.stop";
    private static StubServer instance;
    /** This class loader's stopper: while it is the one in the system properties, `instance` is the running server. */
    private static Runnable stopper;

    private final HttpServer http;
    private final Users users = new Users();
    private final Sessions sessions = new Sessions(users);
    private WhiteBoardRelay relay;
    private final List<Paths> loaded = new ArrayList<Paths>();
    private final List<RouteEntry> routes = new ArrayList<RouteEntry>();
    private final List<String> log = Collections.synchronizedList(new ArrayList<String>());

    private StubServer(HttpServer http) {
        this.http = http;
    }

    /**
     * Starts the stand-in once (later calls give the same one). In a JVM where another class
     * loader (another Robolectric sandbox) started one, that one is stopped and this one binds.
     */
    @SuppressWarnings("unchecked")
    public static synchronized StubServer start() {
        if (instance != null && System.getProperties().get(STOP_KEY) == stopper) {
            return instance;
        }
        Object previous = System.getProperties().get(STOP_KEY);
        if (previous instanceof Runnable) {
            ((Runnable) previous).run();
        }
        final StubServer[] made = new StubServer[1];
        final Throwable[] failed = new Throwable[1];
        // Threads inherit daemon status: the HttpServer dispatcher is made from a daemon thread.
        Thread starter = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    made[0] = create();
                } catch (Throwable t) {
                    failed[0] = t;
                }
            }
        }, "stubserver-start");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (failed[0] != null) {
            throw new IllegalStateException("server stand-in failed to start on " + BASE_URL, failed[0]);
        }
        instance = made[0];
        final HttpServer running = instance.http;
        final WhiteBoardRelay runningRelay = instance.relay;
        stopper = new Runnable() {
            @Override
            public void run() {
                running.stop(0);
                runningRelay.stop();
            }
        };
        System.getProperties().put(STOP_KEY, stopper);
        return instance;
    }

    /** The running stand-in, or null before start(). */
    public static synchronized StubServer get() {
        return instance;
    }

    private static StubServer create() throws Exception {
        HttpServer http = null;
        for (int attempt = 0; ; attempt++) {
            try {
                http = HttpServer.create(new InetSocketAddress(HOST, PORT), 50);
                break;
            } catch (java.net.BindException e) {
                if (attempt >= 20) throw e;
                Thread.sleep(100); // a stopped instance may still hold the port briefly
            }
        }
        final StubServer s = new StubServer(http);
        ExecutorService pool = Executors.newFixedThreadPool(8, new ThreadFactory() {
            private int n;

            @Override
            public synchronized Thread newThread(Runnable r) {
                Thread t = new Thread(r, "stubserver-" + (++n));
                t.setDaemon(true);
                return t;
            }
        });
        http.setExecutor(pool);
        http.createContext("/", ex -> s.serve(ex));
        List<Paths> all = new ArrayList<Paths>(Arrays.asList(areas()));
        all.addAll(discoverAreas(all));
        for (Paths p : all) {
            p.register(s);
            s.loaded.add(p);
        }
        http.start();
        s.relay = WhiteBoardRelay.start(s.sessions);
        return s;
    }

    /** Further stubserver.*Paths classes compiled beside this one. */
    private static List<Paths> discoverAreas(List<Paths> known) {
        List<Paths> found = new ArrayList<Paths>();
        try {
            URL here = StubServer.class.getResource("StubServer.class");
            if (here == null || !"file".equals(here.getProtocol())) return found;
            File dir = new File(here.toURI()).getParentFile();
            String[] names = dir.list();
            if (names == null) return found;
            Arrays.sort(names);
            for (String f : names) {
                if (!f.endsWith("Paths.class") || f.contains("$") || f.equals("Paths.class")) continue;
                String cn = "stubserver." + f.substring(0, f.length() - 6);
                boolean have = false;
                for (Paths p : known) have |= p.getClass().getName().equals(cn);
                if (have) continue;
                Class<?> c = Class.forName(cn, true, StubServer.class.getClassLoader());
                if (Paths.class.isAssignableFrom(c) && !c.isInterface()
                        && !java.lang.reflect.Modifier.isAbstract(c.getModifiers())) {
                    found.add((Paths) c.getDeclaredConstructor().newInstance());
                }
            }
        } catch (Exception e) {
            System.err.println("stubserver: area discovery failed: " + e);
        }
        return found;
    }

    /** Registers a route; method "*" takes any method; {name} segments match one path segment. */
    public synchronized StubServer on(String method, String pattern, Route route) {
        RouteEntry e = new RouteEntry(method.toUpperCase(), pattern, route);
        for (RouteEntry r : routes) {
            if (r.method.equals(e.method) && r.key().equals(e.key())) {
                System.err.println("stubserver: duplicate route ignored: " + method + " " + pattern);
                return this;
            }
        }
        routes.add(e);
        return this;
    }

    public StubServer get(String pattern, Route route) {
        return on("GET", pattern, route);
    }

    public StubServer post(String pattern, Route route) {
        return on("POST", pattern, route);
    }

    public StubServer any(String pattern, Route route) {
        return on("*", pattern, route);
    }

    public Users users() {
        return users;
    }

    /** Whiteboard tutor records (1-to-1 sessions and booked classes). */
    public Sessions sessions() {
        return sessions;
    }

    /** The whiteboard TCP relay started with this server (127.0.0.1:WhiteBoardRelay.PORT). */
    public WhiteBoardRelay relay() {
        return relay;
    }

    /** The verification code last sent to phone (what the user would read from the SMS), or null. */
    public String verificationCode(String phone) {
        return users.code(phone);
    }

    /** The registered area of that class (to reach its state from a test), or null. */
    public <T extends Paths> T area(Class<T> type) {
        for (Paths p : loaded) {
            if (type.isInstance(p)) return type.cast(p);
        }
        return null;
    }

    /** Restores the seed data and clears every area's state and the request log. */
    public void reset() {
        users.reset();
        sessions.reset();
        for (Paths p : loaded) p.reset();
        log.clear();
    }

    /** "METHOD /path?query" of each request served so far (since start or reset). */
    public List<String> log() {
        synchronized (log) {
            return new ArrayList<String>(log);
        }
    }

    /** Whether a request to this path (without query) was served since start or reset. */
    public boolean called(String path) {
        for (String l : log()) {
            String p = l.substring(l.indexOf(' ') + 1);
            int q = p.indexOf('?');
            if ((q < 0 ? p : p.substring(0, q)).equals(path)) return true;
        }
        return false;
    }

    private synchronized RouteEntry match(String method, String path, Map<String, String> vars) {
        String[] segs = RouteEntry.split(path);
        RouteEntry best = null;
        int bestScore = -1;
        for (RouteEntry r : routes) {
            if (!r.method.equals("*") && !r.method.equals(method)) continue;
            int score = r.score(segs);
            if (score > bestScore) {
                best = r;
                bestScore = score;
            }
        }
        if (best != null && vars != null) best.bind(segs, vars);
        return best;
    }

    private void serve(HttpExchange ex) {
        Reply reply;
        try {
            Request req = new Request(this, ex);
            String q = ex.getRequestURI().getRawQuery();
            log.add(req.method + " " + req.path + (q == null ? "" : "?" + q));
            // a token this server doesn't know (e.g. issued before a reset): TokenManager re-logs in
            boolean staleToken = req.token() != null && users.byToken(req.token()) == null;
            RouteEntry r = match(req.method, req.path, req.pathVars);
            if (r == null) {
                System.err.println("stubserver: no route for " + req.method + " " + req.path);
                reply = Reply.status(404, Json.write(Json.obj("status", 404, "msg", "no such path: " + req.path)));
            } else {
                reply = r.route.handle(req);
                if (reply == null) reply = Reply.status(204, "");
            }
            if (staleToken && !reply.headers.containsKey("WWW-Authenticate")) {
                reply.authFailed();
            }
        } catch (Throwable t) {
            t.printStackTrace();
            reply = Reply.status(500, Json.write(Json.obj("status", 500, "msg", String.valueOf(t))));
        }
        try {
            for (Map.Entry<String, String> h : reply.headers.entrySet()) {
                ex.getResponseHeaders().add(h.getKey(), h.getValue());
            }
            ex.getResponseHeaders().set("Content-Type", reply.contentType);
            byte[] body = reply.body == null ? new byte[0] : reply.body;
            boolean noBody = "HEAD".equals(ex.getRequestMethod()) || reply.code == 204;
            ex.sendResponseHeaders(reply.code, noBody ? -1 : body.length);
            if (!noBody) {
                OutputStream out = ex.getResponseBody();
                out.write(body);
                out.close();
            }
        } catch (Exception e) {
            System.err.println("stubserver: cannot send reply: " + e);
        } finally {
            ex.close();
        }
    }

    /** Starts the stand-in and keeps running (for trying paths with curl). */
    public static void main(String[] args) throws Exception {
        start();
        System.out.println("server stand-in on " + BASE_URL);
        Thread.currentThread().join();
    }

    private static final class RouteEntry {
        final String method;
        final String[] segs;
        final Route route;

        RouteEntry(String method, String pattern, Route route) {
            this.method = method;
            this.segs = split(pattern);
            this.route = route;
        }

        static String[] split(String path) {
            String p = path;
            while (p.startsWith("/")) p = p.substring(1);
            while (p.endsWith("/")) p = p.substring(0, p.length() - 1);
            return p.isEmpty() ? new String[0] : p.split("/+");
        }

        String key() {
            StringBuilder b = new StringBuilder();
            for (String s : segs) b.append('/').append(s.startsWith("{") ? "{}" : s);
            return b.toString();
        }

        /** -1 if no match, else the number of literal segments (exact beats {var}). */
        int score(String[] path) {
            if (path.length != segs.length) return -1;
            int score = 0;
            for (int i = 0; i < segs.length; i++) {
                if (segs[i].startsWith("{") && segs[i].endsWith("}")) continue;
                if (!segs[i].equals(path[i])) return -1;
                score++;
            }
            return score;
        }

        void bind(String[] path, Map<String, String> vars) {
            for (int i = 0; i < segs.length; i++) {
                if (segs[i].startsWith("{") && segs[i].endsWith("}")) {
                    String v = path[i];
                    try {
                        v = java.net.URLDecoder.decode(v, StandardCharsets.UTF_8.name());
                    } catch (Exception ignored) {
                        // keep the raw segment
                    }
                    vars.put(segs[i].substring(1, segs[i].length() - 1), v);
                }
            }
        }
    }
}
