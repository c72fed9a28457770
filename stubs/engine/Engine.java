// Stand-in for engine.Engine, the tunnel engine's Go binding: it keeps the inserted Key, and start()
// runs (blocks) until stop() or an interrupt; it moves no packets.
package engine;

import go.Seq;

public final class Engine {
    private static final Object lock = new Object();
    private static Key key;
    private static long stops;
    private static boolean running;

    static {
        Seq.touch();
    }

    private Engine() {
    }

    /** Runs the binding's static set-up. */
    public static void touch() {
    }

    /** Sets the configuration the next start runs with. */
    public static void insert(Key value) {
        synchronized (lock) {
            key = value;
        }
    }

    /** Runs the engine with the inserted key until stop() is called or the thread is interrupted. */
    public static void start() throws Exception {
        synchronized (lock) {
            if (key == null) {
                throw new Exception("engine: no key inserted");
            }
            long seen = stops;
            running = true;
            try {
                while (stops == seen) {
                    lock.wait();
                }
            } finally {
                running = false;
            }
        }
    }

    public static void stop() throws Exception {
        synchronized (lock) {
            stops++;
            lock.notifyAll();
        }
    }

    /** The key last inserted (for inspection). */
    public static Key insertedKey() {
        synchronized (lock) {
            return key;
        }
    }

    /** Whether a start() is running now (for inspection). */
    public static boolean isRunning() {
        synchronized (lock) {
            return running;
        }
    }
}
