/*
 * Starts the app from SplashScreen.main after writing cfg.txt, and checks that the login page
 * waits for a router on the gateway. It then ticks the page's Rtr Mode box. A login attempt must
 * then send its heartbeat to the debug router named in cfg.txt and take that router's key.
 */
package fennetia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JCheckBox;

import org.junit.jupiter.api.Test;

/** The app start: cfg.txt, the gateway poll, the login page; then the login page's Rtr Mode box. */
class SplashScreenTest {

    static Login_New1 loginPage() {
        for (Window w : Window.getWindows()) {
            if (w instanceof Login_New1 && w.isShowing()) {
                return (Login_New1) w;
            }
        }
        return null;
    }

    @Test
    void splashWaitsForTheGatewayThenOpensTheLoginPageAndRtrModeUsesTheConfiguredRouter() throws Exception {
        TestSupport.clearStore();
        Files.writeString(new File("cfg.txt").toPath(), "default_wait=1\nnote1=Join the test Wi-Fi\nversion=41\ndbg_router=127.0.0.3\n");
        String backend = TestSupport.backend(req -> "{\"zid\":\"1\",\"name\":\"Hall\",\"url\":\"a\",\"date\":\"d\"}");
        SplashScreen.main(new String[0]);
        // For three seconds no router answers on the gateway, so no login page appears and MYIP
        // stays NA.
        Thread.sleep(3000);
        assertEquals(null, loginPage());
        assertEquals("NA", SharedPreferenceUtils.get_val("MYIP", null));

        TestSupport.router(System.getenv("FENNETIA_GW"), 5000, "rk#" + backend + "#0#1");
        TestSupport.waitFor(() -> loginPage() != null, "the login page");
        // Once the router answers, MYIP is a loopback address, and version and dbg_router have
        // been read from cfg.txt.
        assertTrue(SharedPreferenceUtils.get_val("MYIP", null).startsWith("127."));
        assertEquals("41", kFoneGLB.version);
        assertEquals("127.0.0.3", kFoneGLB.MY_DBG_ROUTER);

        TestSupport.router("127.0.0.3", 4445, "dbg#" + backend + "#0#1");
        Login_New1 page = loginPage();
        ((JCheckBox) TestSupport.field(page, "jCheckBox2")).setSelected(true);
        new Thread(() -> {
            try {
                TestSupport.call(page, "loginActionPerformed", (Object) null);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).start();
        // Empty fields still stop the login with a dialog. By then the heartbeat has already gone
        // to the debug router on port 4445 and its key has been taken.
        assertTrue(TestSupport.dismissDialog().contains("Enter UserName"));
        assertEquals("[127.0.0.3:4445]", TestSupport.heartbeats.toString());
        assertTrue(kFoneGLB.routerKey.startsWith("dbg#"));
        // Removes the config file, so later runs start without it.
        new File("cfg.txt").delete();
    }
}
