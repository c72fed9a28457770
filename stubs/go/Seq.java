// Stand-in for go.Seq, the Java side of the tunnel engine's Go binding. Here the "Go side" objects
// are field tables held in this class, looked up by reference number.
package go;

import java.util.HashMap;
import java.util.Map;

public final class Seq {
    /** A Java wrapper of a Go-side object. */
    public interface Proxy {
        int incRefnum();
    }

    private static final Map<Integer, Map<String, Object>> objects = new HashMap<>();
    private static final Map<Integer, Integer> refCounts = new HashMap<>();
    private static int nextRefnum = 1;

    private Seq() {
    }

    /**
     * Does nothing; in gomobile, calling it runs Seq's static initializer, which loads the native
     * Go library.
     */
    public static void touch() {
    }

    /** Creates an empty Go-side object and returns its reference number. */
    public static synchronized int newObject() {
        int refnum = nextRefnum++;
        objects.put(refnum, new HashMap<>());
        return refnum;
    }

    /** Registers a wrapper of [refnum]; an object not seen before starts empty. */
    public static synchronized void trackGoRef(int refnum, Proxy wrapper) {
        // Ignores the wrapper; gomobile releases the Go reference once the tracked wrapper is
        // garbage collected, which never happens here.
        objects.computeIfAbsent(refnum, k -> new HashMap<>());
        refCounts.merge(refnum, 1, Integer::sum);
    }

    /** Takes one more reference to [refnum], as when it is handed across. */
    public static synchronized void incGoRef(int refnum, Proxy wrapper) {
        refCounts.merge(refnum, 1, Integer::sum);
    }

    public static synchronized void set(int refnum, String field, Object value) {
        objects.computeIfAbsent(refnum, k -> new HashMap<>()).put(field, value);
    }

    /** A string field; "" until set, as Go's zero value. */
    public static synchronized String getString(int refnum, String field) {
        Object value = fields(refnum).get(field);
        return value != null ? (String) value : "";
    }

    public static synchronized long getLong(int refnum, String field) {
        Object value = fields(refnum).get(field);
        return value != null ? (Long) value : 0L;
    }

    public static synchronized boolean getBool(int refnum, String field) {
        Object value = fields(refnum).get(field);
        return value != null && (Boolean) value;
    }

    private static Map<String, Object> fields(int refnum) {
        Map<String, Object> map = objects.get(refnum);
        if (map == null) {
            throw new IllegalStateException("unknown Go object " + refnum);
        }
        return map;
    }
}
