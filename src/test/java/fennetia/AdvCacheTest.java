/*
 * Tests the ad-media cache in AdvCache, whose paths resolve under the folder returned by the
 * Context passed to its constructor. The first test fetches the tlv 40 media list from a stub
 * backend and checks for the image and ringtone files. The second test serves downloads from a raw
 * socket, to show that a transfer cut short leaves nothing cached.
 */
package fennetia;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

/** The ad-media cache check against the folder that the caller's Context hands in. */
class AdvCacheTest {

    static final File base = new File("ext-files").getAbsoluteFile();
    /**
     * Only getExternalFilesDir is overridden, and it ignores its type argument, so every cached
     * path lands under base.
     */
    static final Context ctx = new Context() {
        public File getExternalFilesDir(String type) {
            return base;
        }
    };

    @Test
    void cacheIsCheckedAgainstTheTlv40ListInTheContextsFolder() throws Exception {
        FileUtils.deleteDirectory(base);
        new AdvCache(ctx);
        AdvCache.audio_lnk = null;
        kFoneGLB.routerKey = "rk#" + TestSupport.backend(req -> "{\"link\":\"\",\"img_lnk\":\"\",\"id\":\"\","
                + "\"endPoint\":\"\",\"major\":\"\",\"minor\":\"\"}") + "#0#1";
        assertDoesNotThrow(AdvCache::check_if_cached); // an empty list on the first fetch
        // Media id 7 now lists an image and a ringtone, and neither file exists yet.
        kFoneGLB.routerKey = "rk#" + TestSupport.backend(req -> "{\"link\":\"http://h/a/ring7.mp3\","
                + "\"img_lnk\":\"http://h/a/pic7.png\",\"id\":\"7\",\"endPoint\":\"\",\"major\":\"\",\"minor\":\"\"}") + "#0#1";
        assertEquals("ERROR", AdvCache.check_if_exists("/.QT/imgs/", "7", "http://h/a/pic7.png"));
        assertFalse(AdvCache.check_if_cached());

        // With only the image written, check_if_exists reports EXIST, but the whole cache stays
        // incomplete until the ringtone is present too.
        Files.writeString(new File(base, ".QT/imgs/pic7.png").toPath(), "png");
        assertEquals("EXIST", AdvCache.check_if_exists("/.QT/imgs/", "7", "http://h/a/pic7.png"));
        assertFalse(AdvCache.check_if_cached());
        new File(base, ".QT/openrings").mkdirs();
        Files.writeString(new File(base, ".QT/openrings/ring7.mp3").toPath(), "mp3");
        assertTrue(AdvCache.check_if_cached());
        assertEquals(40, TestSupport.posts(40).get(0).getInt("tlvNo"));
    }

    @Test
    void aDownloadCutShortLeavesNoCachedFileAndIsFetchedAgain() throws Exception {
        FileUtils.deleteDirectory(new File(base, ".QT/dl"));
        ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            // The first reply declares a chunked body, sends one 5-byte chunk and closes without
            // the final zero-size chunk. The second reply sends a complete 10-byte body.
            for (String reply : new String[]{"Transfer-Encoding: chunked\r\n\r\n5\r\n01234\r\n", "Content-Length: 10\r\n\r\n0123456789"}) {
                try (Socket s = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    // Reads and drops the request headers up to the blank line that ends them,
                    // before replying.
                    while (!in.readLine().isEmpty()) {
                        // the request's headers
                    }
                    s.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\n" + reply).getBytes());
                } catch (IOException e) {
                    return;
                }
            }
        }).start();
        String link = "http://127.0.0.1:" + server.getLocalPort() + "/m/clip7.bin";
        // The cut-short download yields an empty result. The next call fetches the file again and
        // returns its path.
        assertEquals("", AdvCache.pullHttpFile("/.QT/dl/", link, "7", ctx));
        String file = AdvCache.pullHttpFile("/.QT/dl/", link, "7", ctx);
        assertEquals("0123456789", Files.readString(new File(file).toPath()));
    }
}
