/*
 * Exercises the backend request paths of postWrap and kFoneGLB against stub HTTP and HTTPS
 * servers. Each test starts from an empty store, with no user id, token NA and no router key, then
 * points endPoint or routerKey at its own server. postWrap keeps error_code and rcv_buff from the
 * last request and kFoneGLB keeps error_code; the tests read these after each call.
 */
package fennetia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Requests to the backend: postWrap, kFoneGLB.gen_nio / non_select_hook / doPost, error codes. */
class RequestsTest {

    @BeforeEach
    void reset() throws Exception {
        TestSupport.clearStore();
        TestSupport.requests.clear();
        kFoneGLB.usrid = "-1";
        kFoneGLB.authToken = "NA";
        kFoneGLB.routerKey = "";
    }

    @Test
    void genericHookPostsTheRequestAndKeepsTheReply() throws Exception {
        // The reply echoes the request's tlvNo, so the test can tell which request it answers.
        kFoneGLB.endPoint = TestSupport.backend(req -> "{\"zid\":\"1\",\"tlv\":" + req.getInt("tlvNo") + "}");
        kFoneGLB.usrid = "7";
        kFoneGLB.authToken = "tok";
        // The caller's fields are sent together with the authToken and uid taken from kFoneGLB.
        postWrap.get_generic_hook("{\"a\":1}", 210);
        assertEquals(0, postWrap.error_code);
        assertEquals(210, new JSONObject(postWrap.rcv_buff).getInt("tlv"));
        JSONObject sent = TestSupport.posts(210).get(0);
        assertEquals("tok", sent.getString("authToken"));
        assertEquals("7", sent.getString("uid"));
        assertEquals(1, sent.getInt("a"));
    }

    @Test
    void errorCodesInTheReplyBecomeErrorCode() throws Exception {
        String[] replies = {"ErrorCode#0", "ErrorCode#2", "ErrorCode#8", "ErrorCode#101", "ErrorCode#55", "ErrorCode#x"};
        // Numeric codes come through unchanged, and a code that is not a number, as in
        // ErrorCode#x, becomes 8.
        int[] codes = {0, 2, 8, 101, 55, 8};
        kFoneGLB.endPoint = TestSupport.backend(req -> replies[req.getInt("i")]);
        for (int i = 0; i < replies.length; i++) {
            // Each request carries its index, so the backend picks the matching reply.
            kFoneGLB.gen_nio("{\"i\":" + i + "}", 10, null);
            assertEquals(codes[i], kFoneGLB.error_code, replies[i]);
        }
    }

    @Test
    void refusedConnectionGivesErrorCode101() throws Exception {
        int port;
        // Binding a socket and then closing it yields a port that nothing listens on, so the
        // connect is refused.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        kFoneGLB.endPoint = "http://127.0.0.1:" + port + "/";
        assertEquals("ErrorCode#101", kFoneGLB.gen_nio("{}", 10, null));
        assertEquals(101, kFoneGLB.error_code);
    }

    @Test
    void httpsTrustsAServerWithAnUntrustedCertificate() throws Exception {
        File ks = new File("test-standin.p12");
        ks.delete();
        // keytool makes a self-signed key pair in a fresh PKCS12 store. The test fails if keytool
        // exits non-zero.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "t",
                "-keyalg", "RSA", "-dname", "CN=untrusted", "-storetype", "PKCS12", "-keystore", ks.getPath(),
                "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
        assertEquals(0, p.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(new FileInputStream(ks), "changeit".toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // The server presents this key, and no default trust store holds its certificate.
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", ex -> {
            byte[] out = "{\"ok\":\"1\"}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        String url = "https://127.0.0.1:" + server.getAddress().getPort() + "/";
        // doPost still completes the exchange and returns the body.
        String reply = kFoneGLB.doPost(url, "{}");
        assertEquals("1", new JSONObject(reply).getString("ok"));
        // the trust is the backend post's own: any other https connection of the process still checks the certificate
        assertThrows(SSLHandshakeException.class, () -> new URL(url).openStream());
        server.stop(0);
    }

    @Test
    void aReplyOtherThan200LogsTheUserOut() throws Exception {
        SharedPreferenceUtils.save_val("isLoggedIn", "5", null);
        SharedPreferenceUtils.save_val("authToken", "abc", null);
        kFoneGLB.endPoint = TestSupport.backend(req -> "HTTP500");
        kFoneGLB.gen_nio("{}", 10, null);
        // A reply other than 200 resets the stored login: isLoggedIn becomes -1 and authToken
        // becomes NA.
        assertEquals("-1", SharedPreferenceUtils.get_val("isLoggedIn", null));
        assertEquals("NA", SharedPreferenceUtils.get_val("authToken", null));
    }

    @Test
    void nonSelectHookCarriesTheStoredTokenAndKeepsItsReply() throws Exception {
        // Every tlv except 40 gets a config with endPoint and version fields, while tlv 40 gets
        // error code 2.
        String backend = TestSupport.backend(req -> req.getInt("tlvNo") == 40 ? "ErrorCode#2"
                : "{\"endPoint\":\"http://backend.test/\",\"major\":\"3\",\"minor\":\"4\"}");
        kFoneGLB.routerKey = "rk#" + backend + "#0#1";
        SharedPreferenceUtils.save_val("authToken", "stored-token", null);
        SharedPreferenceUtils.save_val("isLoggedIn", "9", null);
        // kFoneGLB.authToken is NA after the reset, so the token sent comes from the store. The
        // reply's endPoint and major are stored as well.
        String reply = postWrap.non_select_hook("{}", 208);
        assertEquals(0, postWrap.error_code);
        assertEquals(reply, postWrap.rcv_buff);
        assertEquals("stored-token", TestSupport.posts(208).get(0).getString("authToken"));
        assertEquals("http://backend.test/", SharedPreferenceUtils.get_val("endPoint", null));
        assertEquals("3", SharedPreferenceUtils.get_val("major", null));
        kFoneGLB.authToken = "NA";
        // The kFoneGLB form, called with a null first argument, also falls back to the stored
        // token.
        kFoneGLB.non_select_hook(null, "{}", 208);
        assertEquals("stored-token", TestSupport.posts(208).get(1).getString("authToken"));
        postWrap.non_select_hook("{}", 40);
        assertEquals(2, postWrap.error_code);
        assertTrue(postWrap.rcv_buff.contains("ErrorCode#2"));
    }

    @Test
    void aRequestWithNoStoredUserLogsInAgainFirst() throws Exception {
        kFoneGLB.routerKey = "rk#" + TestSupport.backend(req -> req.getInt("tlvNo") == 10
                ? "{\"uid\":\"42\",\"endPoint\":\"\",\"major\":\"\",\"minor\":\"\"}" : "{\"ad\":\"1\"}") + "#0#1";
        // isLoggedIn -1 marks that no user is stored, so the tlv 20 request first logs in again
        // with tlv 10.
        SharedPreferenceUtils.save_val("isLoggedIn", "-1", null);
        kFoneGLB.mobnos = "";
        kFoneGLB.username = "alice";
        SharedPreferenceUtils.save_val("mobnos", "5550123", null);
        SharedPreferenceUtils.save_val("username", "bob", null);
        kFoneGLB.gen_nio("{}", 20, null);
        // The mobile number comes from the store because kFoneGLB.mobnos is empty. The username
        // comes from kFoneGLB rather than from the store. The returned uid 42 is then used and
        // stored.
        assertEquals("5550123", TestSupport.posts(10).get(0).getString("mobno"));
        assertEquals("alice", TestSupport.posts(10).get(0).getString("username"));
        assertEquals("42", kFoneGLB.usrid);
        assertEquals("42", TestSupport.posts(20).get(0).getString("uid"));
        assertEquals("42", SharedPreferenceUtils.get_val("isLoggedIn", null));
    }
}
