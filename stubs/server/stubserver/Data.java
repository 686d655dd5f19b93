package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

/**
 * Reads the stand-in's data files (stubs/server/data/NAME): from the directory in the system
 * property stubserver.data, else stubs/server/data under the working directory (the repo root),
 * else the class path resource /stubserver/data/NAME.
 */
public final class Data {
    private Data() {
    }

    public static String text(String name) {
        try {
            String dir = System.getProperty("stubserver.data");
            File f = dir != null ? new File(dir, name) : new File("stubs/server/data", name);
            if (!f.isFile()) {
                File alt = new File(System.getProperty("user.dir"), "stubs/server/data/" + name);
                f = alt;
            }
            if (f.isFile()) {
                return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            }
            InputStream in = Data.class.getResourceAsStream("/stubserver/data/" + name);
            if (in == null) {
                throw new IllegalStateException("server data file not found: " + name);
            }
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read server data file " + name, e);
        }
    }

    /** The raw bytes of a data file (e.g. question_images/q1.png), or null if it is missing. */
    public static byte[] bytes(String name) {
        try {
            String dir = System.getProperty("stubserver.data");
            File f = dir != null ? new File(dir, name) : new File("stubs/server/data", name);
            if (!f.isFile()) {
                f = new File(System.getProperty("user.dir"), "stubs/server/data/" + name);
            }
            if (f.isFile()) {
                return Files.readAllBytes(f.toPath());
            }
            InputStream in = Data.class.getResourceAsStream("/stubserver/data/" + name);
            if (in == null) {
                return null;
            }
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
                return out.toByteArray();
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read server data file " + name, e);
        }
    }

    public static Object json(String name) {
        return Json.parse(text(name));
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> object(String name) {
        return (Map<String, Object>) json(name);
    }

    @SuppressWarnings("unchecked")
    public static List<Object> list(String name) {
        return (List<Object>) json(name);
    }

    /** A deep copy of a parsed JSON tree with "{base}" in every string replaced by base. */
    @SuppressWarnings("unchecked")
    public static Object withBase(Object tree, String base) {
        if (tree instanceof String) {
            return ((String) tree).replace("{base}", base);
        }
        if (tree instanceof Map) {
            Map<String, Object> out = new java.util.LinkedHashMap<String, Object>();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) tree).entrySet()) {
                out.put(e.getKey(), withBase(e.getValue(), base));
            }
            return out;
        }
        if (tree instanceof List) {
            List<Object> out = new java.util.ArrayList<Object>();
            for (Object o : (List<Object>) tree) {
                out.add(withBase(o, base));
            }
            return out;
        }
        return tree;
    }
}
