/*
 * Drives the login page against a stub backend and a router reached through the FENNETIA_GW
 * address. The backend answers tlv 210 with two zones and picks its tlv 10 reply from the mobile
 * number sent. The tests run in a fixed order because the last one logs in and opens the session
 * window, and the earlier failure cases need the page still in place.
 */
package fennetia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The login page: heartbeat, zones, field checks, login (tlv 10), session stored, session window. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LoginPageTest {
    static Login_New1 page;
    static String backend;

    @BeforeAll
    static void servers() throws Exception {
        TestSupport.clearStore();
        backend = TestSupport.backend(req -> {
            switch (req.getInt("tlvNo")) {
                case 210:
                    // The zone fields are parallel comma-separated lists, each holding two
                    // entries.
                    return "{\"zid\":\"1,2\",\"name\":\"Hall,Lobby\",\"url\":\"a,b\",\"date\":\"d1,d2\"}";
                case 10:
                    String mobno = req.getString("mobno");
                    // 0000 and 9999 give error codes 2 and 9, 1111 gives uid -1 with an empty
                    // token, and any other number logs in as uid 1001.
                    return mobno.equals("0000") ? "ErrorCode#2" : mobno.equals("9999") ? "ErrorCode#9"
                            : mobno.equals("1111") ? "{\"uid\":\"-1\",\"usrname\":\"\",\"contact2\":\"1111\",\"authToken\":\"\"}"
                            : "{\"uid\":\"1001\",\"usrname\":\"alice\",\"contact2\":\"" + mobno + "\",\"authToken\":\"tok-1001\"}";
                default:
                    return "ErrorCode#8";
            }
        });
        // The router on port 5000 of the gateway hands out a key that carries the backend's
        // address.
        TestSupport.router(System.getenv("FENNETIA_GW"), 5000, "rk1#" + backend + "#0#1");
        page = new Login_New1();
        page.setVisible(true);
    }

    @BeforeEach
    void clear() {
        // Cleared before each test, so request counts cover only that test.
        TestSupport.requests.clear();
    }

    /** The text field on the row of the label that reads this text, as a user finds it. */
    static JTextField beside(Container c, String label) {
        for (Component l : c.getComponents()) {
            if (l instanceof JLabel && label.equals(((JLabel) l).getText())) {
                for (Component f : c.getComponents()) {
                    if (f instanceof JTextField && f.getY() == l.getY()) {
                        return (JTextField) f;
                    }
                }
            }
            if (l instanceof Container && beside((Container) l, label) != null) {
                return beside((Container) l, label);
            }
        }
        return null;
    }

    static String login(String username, String mobno, boolean dialog) throws Exception {
        beside(page.getContentPane(), "User Name").setText(username);
        beside(page.getContentPane(), "Mobile No.").setText(mobno);
        // The handler runs off the test thread because it may block on a modal dialog, which this
        // thread then dismisses.
        Thread t = new Thread(() -> {
            try {
                TestSupport.call(page, "loginActionPerformed", (Object) null);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        t.start();
        String text = dialog ? TestSupport.dismissDialog() : null;
        // Waits at most 30 seconds. A successful login shows no dialog, so dismissal is skipped in
        // that case.
        t.join(30000);
        return text;
    }

    @Test
    @Order(1)
    void emptyFieldsStopBeforeTheLogin() throws Exception {
        assertTrue(login("", "5550123", true).contains("Enter UserName"));
        assertTrue(login("alice", "", true).contains("Enter Mobno"));
        // Both checks stop before any tlv 10 post, while four tlv 210 zone requests are still
        // expected within the test.
        assertEquals(0, TestSupport.posts(10).size());
        assertEquals(4, TestSupport.posts(210).size());
    }

    @Test
    @Order(2)
    void aRefusedLoginKeepsThePage() throws Exception {
        assertTrue(login("alice", "0000", true).contains("User Not Found2"));
        assertTrue(login("alice", "9999", true).contains("postWrap.error_code==9"));
        assertTrue(login("alice", "1111", true).contains("User Not Found"));
        // After every refused login nothing is stored as logged in, and the login button stays
        // enabled.
        assertEquals("NA", SharedPreferenceUtils.get_val("isLoggedIn", null));
        assertTrue(((JButton) TestSupport.field(page, "login")).isEnabled());
        assertTrue(page.isShowing());
    }

    @Test
    @Order(3)
    void loginStoresTheSessionAndOpensTheSessionWindow() throws Exception {
        login("alice", "5550123", false);
        assertEquals("alice", TestSupport.posts(10).get(0).getString("username"));
        assertEquals("1001", SharedPreferenceUtils.get_val("isLoggedIn", null));
        assertEquals("5550123", SharedPreferenceUtils.get_val("mobnos", null));
        assertEquals("alice", SharedPreferenceUtils.get_val("username", null));
        assertEquals("tok-1001", SharedPreferenceUtils.get_val("authToken", null));
        assertEquals("5550123", kFoneGLB.mobnos);
        // The key kept is the one the router handed out.
        assertEquals("rk1#" + backend + "#0#1", kFoneGLB.routerKey);
        boolean session = false;
        // A successful login is seen as a displayable Start_Session among all the process's
        // windows.
        for (Window w : Window.getWindows()) {
            session |= w instanceof Start_Session && w.isDisplayable();
        }
        assertTrue(session);
    }
}
