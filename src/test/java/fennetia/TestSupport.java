/*
 * Gives the tests loopback fakes and probes: backend starts an HTTP server that records each
 * request in requests and answers POSTs through a function the caller supplies, while router
 * starts a TCP listener that records each 22-byte heartbeat in heartbeats and writes the given key
 * back. Tests then read those shared lists, pick POST bodies by tlvNo with posts, and poll with
 * waitFor, which dismissDialog also uses to find, read and close a Swing dialog. call, field and
 * setField reach private members by reflection, and clearStore deletes SF/ so a test starts
 * without saved values. The two lists are static and nothing here clears them, so they hold
 * everything since the JVM started.
 */
package fennetia;

import com.sun.net.httpserver.HttpServer;

import java.awt.Container;
import java.awt.Component;
import java.awt.Window;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

/** Small loopback servers and helpers for the tests; each test class runs in its own JVM. */
class TestSupport {
    /** Every POST body (JSON) and GET path that the backend got. */
    static final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Holds one "host:port" entry per heartbeat a router read, in arrival order.
     */
    static final List<String> heartbeats = new CopyOnWriteArrayList<>();

    /** A backend on loopback; the reply to each POST is computed from its JSON body. */
    static String backend(Function<JSONObject, String> reply) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Any non-POST is recorded by its full request URI, query included, and is answered OK
            // without calling reply.
            requests.add(ex.getRequestMethod().equals("POST") ? body : ex.getRequestURI().toString());
            String r = ex.getRequestMethod().equals("POST") ? reply.apply(new JSONObject(body)) : "OK";
            // A reply starting with HTTP500 is sent with status 500, its text still as the body,
            // so a test can make the backend fail; anything else goes out as 200.
            int status = r.startsWith("HTTP500") ? 500 : 200;
            byte[] out = r.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(status, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** A router on host:port that answers each 22-byte heartbeat with the key. */
    static void router(String host, int port, String key) throws IOException {
        // Binds to host only, so routers on different loopback addresses can share one port.
        ServerSocket server = new ServerSocket(port, 5, InetAddress.getByName(host));
        Thread t = new Thread(() -> {
            while (true) {
                try {
                    Socket s = server.accept();
                    new Thread(() -> {
                        // Each connection gets its own thread; try-with-resources closes the
                        // socket once reading fails or the peer closes.
                        try (s) {
                            byte[] hbeat = new byte[22];
                            DataInputStream in = new DataInputStream(s.getInputStream());
                            while (true) {
                                // readFully blocks until all 22 bytes arrive and throws
                                // EOFException, an IOException, at end of stream, which ends this
                                // loop.
                                in.readFully(hbeat);
                                heartbeats.add(host + ":" + port);
                                // The key is written once per heartbeat with no length prefix or
                                // terminator.
                                s.getOutputStream().write(key.getBytes(StandardCharsets.UTF_8));
                            }
                        } catch (IOException e) {
                            // closed
                        }
                    }).start();
                } catch (IOException e) {
                    // An accept failure ends the listener thread for good.
                    return;
                }
            }
        });
        // Daemon, so the listener does not keep the test JVM alive.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Returns the parsed POST bodies whose tlvNo equals tlv, in request order; a body without
     * tlvNo counts as 0 through optInt, so posts(0) matches it too.
     */
    static List<JSONObject> posts(int tlv) {
        List<JSONObject> out = new CopyOnWriteArrayList<>();
        for (String r : requests) {
            if (r.startsWith("{") && new JSONObject(r).optInt("tlvNo") == tlv) {
                out.add(new JSONObject(r));
            }
        }
        return out;
    }

    static void waitFor(BooleanSupplier cond, String what) throws InterruptedException {
        // Gives up about 30 seconds after the call, polling every 100 ms; a condition that throws
        // ends the wait with that exception.
        long end = System.currentTimeMillis() + 30000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(100);
        }
    }

    /** Waits for a showing JOptionPane dialog, returns its title and texts, and closes it. */
    static String dismissDialog() throws InterruptedException {
        // A one-element array, because the lambda can only capture effectively final locals.
        String[] text = {null};
        waitFor(() -> {
            for (Window w : Window.getWindows()) {
                // The first showing JDialog found wins, whatever its owner; it is disposed inside
                // the poll, so a later call waits for a new one.
                if (w instanceof JDialog && w.isShowing()) {
                    JDialog d = (JDialog) w;
                    // The result starts with the title, then one |text per label, button or String
                    // message, e.g. "Error|Login failed|OK".
                    StringBuilder sb = new StringBuilder(d.getTitle());
                    collect(d.getContentPane(), sb);
                    text[0] = sb.toString();
                    d.dispose();
                    return true;
                }
            }
            return false;
        }, "a dialog");
        return text[0];
    }

    private static void collect(Container c, StringBuilder sb) {
        for (Component child : c.getComponents()) {
            if (child instanceof JLabel) {
                sb.append('|').append(((JLabel) child).getText());
            } else if (child instanceof javax.swing.AbstractButton) {
                sb.append('|').append(((javax.swing.AbstractButton) child).getText());
            }
            // A JOptionPane adds its message when that is a String, and the recursion below still
            // walks its children.
            if (child instanceof JOptionPane && ((JOptionPane) child).getMessage() instanceof String) {
                sb.append('|').append(((JOptionPane) child).getMessage());
            }
            // Recurses into every container, labels and buttons included, since Swing components
            // are Containers.
            if (child instanceof Container) {
                collect((Container) child, sb);
            }
        }
    }

    /**
     * Picks the first declared method with the given name and argument count, ignoring parameter
     * types, so overloads of equal arity depend on reflection's unspecified order; a Class target
     * means a static call, and inherited methods are not searched.
     */
    static Object call(Object target, String name, Object... args) throws Exception {
        Class<?> cls = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Method m : cls.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                try {
                    // Primitive parameters take boxed arguments; invoke unboxes them.
                    return m.invoke(target instanceof Class ? null : target, args);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    // Unwraps, so a test sees the method's own exception rather than the
                    // reflection wrapper.
                    throw (Exception) e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Object field(Object target, String name) throws Exception {
        // Looks only at fields declared by the runtime class itself; a field from a superclass
        // gives NoSuchFieldException.
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    static void setField(Object target, String name, Object value) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        // Uses the same lookup as field; a value that does not fit the field's type makes set
        // throw IllegalArgumentException.
        f.set(target, value);
    }

    /** A fresh working folder store (SF/) for each test. */
    static void clearStore() throws IOException {
        // Deletes relative to the working directory; a missing SF/ is no error.
        FileUtils.deleteDirectory(new File("SF"));
    }
}
