package fennetia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

/** The ad-media cache check against the folder that the caller's Context hands in. */
class AdvCacheTest {

    @Test
    void cacheIsCheckedAgainstTheTlv40ListInTheContextsFolder() throws Exception {
        File base = new File("ext-files").getAbsoluteFile();
        FileUtils.deleteDirectory(base);
        new AdvCache(new Context() {
            public File getExternalFilesDir(String type) {
                return base;
            }
        });
        kFoneGLB.routerKey = "rk#" + TestSupport.backend(req -> "{\"link\":\"http://h/a/ring7.mp3\","
                + "\"img_lnk\":\"http://h/a/pic7.png\",\"id\":\"7\",\"endPoint\":\"\",\"major\":\"\",\"minor\":\"\"}") + "#0#1";
        assertEquals("ERROR", AdvCache.check_if_exists("/.QT/imgs/", "7", "http://h/a/pic7.png"));
        assertFalse(AdvCache.check_if_cached());

        Files.writeString(new File(base, ".QT/imgs/pic7.png").toPath(), "png");
        assertEquals("EXIST", AdvCache.check_if_exists("/.QT/imgs/", "7", "http://h/a/pic7.png"));
        assertFalse(AdvCache.check_if_cached());
        new File(base, ".QT/openrings").mkdirs();
        Files.writeString(new File(base, ".QT/openrings/ring7.mp3").toPath(), "mp3");
        assertTrue(AdvCache.check_if_cached());
        assertEquals(40, TestSupport.posts(40).get(0).getInt("tlvNo"));
    }
}
