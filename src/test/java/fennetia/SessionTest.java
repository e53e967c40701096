/*
 * Runs a full session window against a stub backend reached through a router on the gateway
 * address. The backend activates the session on tlv 208 and serves one ad on tlv 20 until the
 * request's banned list holds profile 101. The test checks the labels, the filled VTA hit, the
 * ban, the logo state and a reconnect through the debug router.
 */
package fennetia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The session window and its ad loop: heartbeat, router config, ad pull, map, hits, VTA, logo. */
class SessionTest {

    /**
     * Builds a tlv 20 ad reply with every other listed field blank. The image and VTA links point
     * at the backend, the VTA has empty macros, and max_hits is 1.
     */
    static String ad(String backend) {
        JSONObject r = new JSONObject();
        for (String k : ("callee_id_lst,description_lst,usrid,setepoch,ering_lst,callid,ustatus,vendid,branding,act_ptype,uname,"
                + "profession,gender,dob,gplay_dur,offeres,locale,gunit_gtype").split(",")) {
            r.put(k, "");
        }
        return r.put("ptype", "1").put("link", "https://shop.test/").put("adv_lst", "https://shop.test/").put("profile_id_lst", "101")
                .put("dur", "2").put("img_lnk", backend + "ad1.png").put("brand", "Sunrise Cafe").put("gifdur", "2")
                .put("gunit_id", "NA").put("g_fb_id", "NA").put("slat", "12.9").put("slong", "77.5").put("call", "+15550100101")
                .put("max_hits", "1").put("vta", backend + "vta?af_ip=&af_siteid=&advertising_id=&af_ua=&af_sub1=&af_ref=").toString();
    }

    @Test
    void sessionPlaysTheBackendsAdsBansAnAdAtItsDailyHitsAndReconnectsInRtrMode() throws Exception {
        TestSupport.clearStore();
        SharedPreferenceUtils.save_val("isLoggedIn", "1001", null);
        SharedPreferenceUtils.save_val("authToken", "tok-s", null);
        SharedPreferenceUtils.save_val("MYIP", "127.0.0.1", null);
        kFoneGLB.usrid = "1001";
        kFoneGLB.mobnos = "5550123";
        // One-element arrays let the backend lambda read the base address and the one-shot failure
        // flag.
        String[] base = {null};
        boolean[] unreachable = {false};
        base[0] = TestSupport.backend(req -> {
            switch (req.getInt("tlvNo")) {
                case 208:
                    return "{\"activated\":\"1\",\"af_siteid\":\"SITE208\",\"endPoint\":\"\",\"major\":\"1\",\"minor\":\"0\"}";
                case 20:
                    // The flag gives a single ErrorCode#101 and then clears itself.
                    if (unreachable[0]) {
                        unreachable[0] = false;
                        return "ErrorCode#101";
                    }
                    return req.getString("banned").contains("101") ? "ErrorCode#2" : ad(base[0]);
                default:
                    return "ErrorCode#8";
            }
        });
        TestSupport.router(System.getenv("FENNETIA_GW"), 5000, "rk7#" + base[0] + "#0#1");
        Start_Session[] session = {null};
        SwingUtilities.invokeAndWait(() -> session[0] = new Start_Session());

        assertEquals("1001", ((JLabel) TestSupport.field(session[0], "jLabel6")).getText());
        assertEquals("5550123", ((JLabel) TestSupport.field(session[0], "jLabel7")).getText());
        TestSupport.waitFor(() -> TestSupport.requests.stream().anyMatch(r -> r.startsWith("/vta")), "the VTA hit");
        String vta = TestSupport.requests.stream().filter(r -> r.startsWith("/vta")).findFirst().get();
        // af_ip comes from the stored MYIP and af_siteid from the tlv 208 reply. advertising_id is
        // profile 101, af_sub1 is rk7 (the first part of the router key), and af_ref is the user
        // id.
        assertEquals("/vta?af_ip=127.0.0.1&af_siteid=SITE208&advertising_id=101&af_ua=DESKTOP-PC&af_sub1=rk7&af_ref=1001", vta);
        assertEquals("tok-s", TestSupport.posts(20).get(0).getString("authToken"));
        assertEquals("rk7", TestSupport.posts(208).get(0).getString("routerKey"));
        VideoPlayerSwingWidget_EXP player = (VideoPlayerSwingWidget_EXP) TestSupport.field(session[0], "playerobj");
        assertEquals("Sunrise Cafe", player.videoNameLabel.getText());

        // The banned field must read 0-101 once the ad has reached its one allowed hit.
        TestSupport.waitFor(() -> TestSupport.posts(20).stream().anyMatch(r -> r.getString("banned").equals("0-101")), "the ad banned");
        TestSupport.waitFor(() -> kFoneGLB.dn_mode_logo_stat == 1, "the logo");
        // Once the logo state is 1, the status label ends with the network suffix.
        assertTrue(((JLabel) TestSupport.field(session[0], "jLabel2")).getText().endsWith(":FenneTia N/W"));

        // Rtr Mode: after one ad pull that finds the backend unreachable, the loop reconnects to the debug router and pulls again
        kFoneGLB.MY_DBG_ROUTER = "127.0.0.3";
        TestSupport.router(kFoneGLB.MY_DBG_ROUTER, kFoneGLB.MY_DBG_PORT, "rk9#" + base[0] + "#0#1");
        kFoneGLB.devModeRouter = 1;
        unreachable[0] = true;
        // an empty pull that ends in a later second than it began holds the next pull back for 5 minutes (mkcall_diff); not what is tested here
        TestSupport.waitFor(() -> {
            kFoneGLB.mkcall_diff = 0;
            return TestSupport.posts(20).stream().anyMatch(r -> r.getString("routerKey").equals("rk9"));
        }, "a pull through the debug router");
    }
}
