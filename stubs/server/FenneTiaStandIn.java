// Stand-in for the FenneTia router and backend (the ad and sign-in service), which are not rebuilt here.
// One plain program for running the desktop client on this machine:
//  - router: TCP on port 5000 (the gateway) and 4445 (Rtr Mode's debug router); every 22-byte heartbeat is
//    answered with the router key "key#endPoint#type#tag", whose endPoint is this backend;
//  - backend: POSTed JSON with tlvNo, answered with JSON or ErrorCode#N (http 8080, https 8443);
//  - GET: ad media from stubs/media, the upgrade files from stubs/upgrade, the logo; any other GET
//    (the VTA tracking hits) is printed.
// Ads come in turn from stubs/ads.json, leaving out the pfids that the request's "banned" names.
// Run: java -cp "target/lib/*" stubs/server/FenneTiaStandIn.java [keystore.p12]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class FenneTiaStandIn {
    static final String HOST = "127.0.0.1";
    static final String ENDPOINT = "https://" + HOST + ":8443/";
    static final String MEDIA = "http://" + HOST + ":8080/media/";
    static final Path STUBS = Path.of("stubs");
    static final AtomicInteger nextAd = new AtomicInteger(), routerHits = new AtomicInteger();
    static final Map<String, String> users = new ConcurrentHashMap<>();
    static JSONArray ads;

    public static void main(String[] args) throws Exception {
        ads = new JSONArray(Files.readString(STUBS.resolve("ads.json")));
        router(5000);
        router(4445);
        HttpServer http = HttpServer.create(new InetSocketAddress(8080), 0);
        http.createContext("/", FenneTiaStandIn::handle);
        http.start();
        if (args.length > 0) {
            SSLContext tls = tls(args[0]);
            for (int port : new int[]{8443, 443}) {
                try {
                    HttpsServer https = HttpsServer.create(new InetSocketAddress(port), 0);
                    https.setHttpsConfigurator(new HttpsConfigurator(tls));
                    https.createContext("/", FenneTiaStandIn::handle);
                    https.start();
                } catch (IOException e) {
                    System.out.println("stand-in: no https on port " + port + ": " + e.getMessage());
                }
            }
        }
        System.out.println("stand-in: router on 5000/4445, backend " + ENDPOINT + ", media " + MEDIA);
    }

    static SSLContext tls(String keystore) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore)) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    static void router(int port) throws IOException {
        ServerSocket server = new ServerSocket(port);
        Thread t = new Thread(() -> {
            while (true) {
                try {
                    Socket s = server.accept();
                    new Thread(() -> heartbeats(s, port)).start();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        t.start();
    }

    static void heartbeats(Socket s, int port) {
        try (s) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            byte[] hbeat = new byte[22];
            while (true) {
                in.readFully(hbeat);
                String key = "RTR" + port + "-" + s.getLocalAddress().getHostAddress() + "#" + ENDPOINT + "#0#" + routerHits.incrementAndGet();
                System.out.println("router " + port + ": heartbeat, key " + key);
                s.getOutputStream().write(key.getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            // the client closed the connection
        }
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body;
        String type = "application/json";
        if (ex.getRequestMethod().equals("POST")) {
            String request = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            body = reply(request).getBytes(StandardCharsets.UTF_8);
        } else if (path.startsWith("/media/") || path.startsWith("/downloads/upgrade/") || path.equals("/images/logo.png")) {
            Path file = path.equals("/images/logo.png") ? STUBS.resolve("media/logo.png")
                    : STUBS.resolve((path.startsWith("/media/") ? "media/" : "upgrade/") + Path.of(path).getFileName());
            if (!Files.isRegularFile(file)) {
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
            }
            body = Files.readAllBytes(file);
            type = path.endsWith(".mp4") ? "video/mp4" : path.endsWith(".png") ? "image/png" : "text/plain";
            System.out.println("GET " + path);
        } else {
            System.out.println("VTA hit: " + ex.getRequestURI());
            body = "OK".getBytes(StandardCharsets.UTF_8);
            type = "text/plain";
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    static String reply(String request) {
        JSONObject req;
        try {
            req = new JSONObject(request);
        } catch (Exception e) {
            return "ErrorCode#8";
        }
        int tlv = req.optInt("tlvNo", -1);
        System.out.println("backend: tlv " + tlv + " " + request);
        JSONObject r = new JSONObject().put("endPoint", ENDPOINT).put("major", "1").put("minor", "0");
        switch (tlv) {
            case 210:
                return r.put("zid", "1,2").put("name", "Main Hall,Lobby").put("url", MEDIA + "zone1.png," + MEDIA + "zone2.png")
                        .put("date", java.time.LocalDate.now() + "," + java.time.LocalDate.now()).toString();
            case 10:
                String mobno = req.optString("mobno").replaceAll("[^0-9]", "");
                if (mobno.isEmpty() || req.optString("username").isEmpty()) {
                    return "ErrorCode#2";
                }
                String uid = users.computeIfAbsent(mobno, m -> String.valueOf(1000 + users.size()));
                return r.put("uid", uid).put("usrname", req.optString("username")).put("contact2", req.optString("mobno"))
                        .put("authToken", UUID.randomUUID().toString()).toString();
            case 208:
                return r.put("activated", "1").put("af_siteid", "STANDINSITE").put("full_secs", "60").put("onlyfull", "0")
                        .put("is_moving", "0").put("logo_mode", "0").put("peradv", "-1").put("silentdur", "NA")
                        .put("gunit", "NA").put("funit", "NA").put("adplay", "NA").put("asklcladv", "NA").toString();
            case 20:
                return ad(r, Arrays.asList(req.optString("banned", "0").split("-")), req.optString("uid"));
            case 40:
                JSONObject first = ads.getJSONObject(0);
                return r.put("link", first.getString("link")).put("img_lnk", media(first.getString("img_lnk")))
                        .put("id", first.get("pfid").toString()).toString();
            case 166:
            case 241:
                return r.put("segmentid", "-1").put("segment", "NA").put("img_link", "NA").put("status", "0")
                        .put("arg5", "NA").put("arg6", "NA").put("no_adv", "0").toString();
            default:
                return "ErrorCode#8";
        }
    }

    static String media(String lnk) {
        return lnk.startsWith("media:") ? MEDIA + lnk.substring(6) : lnk;
    }

    static String ad(JSONObject r, List<String> banned, String uid) {
        for (int i = 0; i < ads.length(); i++) {
            JSONObject a = ads.getJSONObject(nextAd.getAndIncrement() % ads.length());
            String pfid = a.get("pfid").toString();
            if (banned.contains(pfid)) {
                continue;
            }
            System.out.println("backend: ad " + pfid + " (" + a.getString("brand") + ")");
            return r.put("ptype", "1").put("callee_id_lst", uid).put("link", a.getString("link"))
                    .put("description_lst", a.getString("brand")).put("profile_id_lst", pfid).put("adv_lst", a.getString("link"))
                    .put("dur", a.getString("gifdur")).put("usrid", uid).put("setepoch", String.valueOf(System.currentTimeMillis() / 1000))
                    .put("ering_lst", "NA").put("callid", "NA").put("img_lnk", media(a.getString("img_lnk")))
                    .put("brand", a.getString("brand")).put("ustatus", "1").put("vendid", "-1").put("branding", "0")
                    .put("act_ptype", "1").put("uname", "NA").put("gunit_id", "NA").put("profession", "NA").put("gender", "NA")
                    .put("dob", "NA").put("gifdur", a.getString("gifdur")).put("gplay_dur", "0").put("g_fb_id", "NA")
                    .put("offeres", "NA").put("locale", "en").put("slat", a.getString("slat")).put("slong", a.getString("slong"))
                    .put("gunit_gtype", "NA").put("vta", a.getString("vta")).put("mute", "1").put("call", a.getString("call"))
                    .put("sz", "0").put("max_hits", a.get("max_hits").toString()).put("szmode", "0").put("is_logo", "0").toString();
        }
        return "ErrorCode#2"; // no ad left for this request
    }
}
