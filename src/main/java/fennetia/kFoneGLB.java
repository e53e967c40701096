/*
 * Holds process-wide state for an Android app in static fields and sends JSON packets to a backend
 * over HTTP or HTTPS. A caller passes a JSON packet and a packet type to non_select_hook. It takes
 * a one-permit semaphore (a no-op while disable_sem is set), picks the endpoint, restores the user
 * id and calls gen_nio. gen_nio sets timeouts by packet type, adds tlvNo, authToken and uid, posts
 * through doPost and sets error_code from any ErrorCode marker in the reply. doPost picks
 * doPosthttps or doPosthttp by URL text, and both read the body with readStream. Results also land
 * in the static rcv_buff, error_code and jsonObject, which callers such as loginAsync_ex read
 * after the call instead of the return value.
 */
package fennetia;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.Semaphore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, so the class acts as one shared store that the rest of the app reads and
 * writes as kFoneGLB.field; a change to any field is seen by every caller at once.
 */
public class kFoneGLB {

    /**
     * Used as the Context for the preference writes that clear the login state on a non-2xx reply
     * in doPosthttp and doPosthttps; the Context parameters of the other methods never reach those
     * calls, so this must be set beforehand.
     */
    public static Context ctx = null;
    /**
     * The TCP socket that cleanNetwork closes and clears.
     */
    public static Socket connectedSocket = null;
    public static String brand_name = "", version="NA", new_server_version="NA", is_forced_upgrade = "0";
    public static boolean isOn = true;
    public static boolean disable_net = false;
    public static final long LOCATION_INTERVAL_JOB = 30000L;

    public static boolean disable_my_service = false, pictureInMode = true, dont_disconnect = false, picture_in_running = true;
    /**
     * login_status is reset to 0 by gen_nio before it tries a relogin.
     */
    public static int close_cnt = 0, perm_ctx = 0, otp=0, otp_verified=0, login_status=0, bypass = 0, BCID=5;
    /**
     * usrid "-1" means no logged-in user; gen_nio, loginAsync_ex and non_select_hook all treat
     * "-1" and the empty string as not logged in.
     */
    public static String mobnos = "", username = "", otpnos = "", usrid = "-1", passwrd = "", contact_no = "", qt_uname="", Lccode= "";
    public static List my_emergency_lst_urgency=null, my_emergency_lst=null, emergency_allowed_lst=null;
    /**
     * usrid_lst is filled by splitting a comma-separated uid, and usrid takes its first element;
     * paswrd_lst is given the mobile number by loginAsync_ex.
     */
    public static List usrid_lst = null, usrname_lst = null, paswrd_lst = null, mobno_lst = null, contact_no_lst = null;
    /**
     * Replaces endPoint on every request while devMode is 1.
     */
    public static String debugEndPoint = "https://203.0.113.34:4448/";
    /**
     * Default backend address; non_select_hook may overwrite it with the stored preference, the
     * routerKey part or debugEndPoint before each request.
     */
    public static String endPoint = "https://backend.example:443/";

    public static volatile boolean appExit = false;
    public static int devMode = 0, devModeRouter = 0;
    public static String MY_DBG_ROUTER = "203.0.113.34";
    public static int MY_DBG_PORT = 4445, GW_PORT= 5000;
    /**
     * error_code holds the outcome of the last request: 0 for success or no marker, 101 for an
     * unreachable server or a failed lock, 8 for bad JSON or an unparsable code, otherwise the
     * number after ErrorCode#.
     */
    public static int error_code = 0, dn_mode_logo_stat=0;
    public static final long LOCATION_INTERVAL = 10000L;

    /**
     * rcv_buff keeps the last raw reply, or the lock-failure marker, for callers that read it
     * after non_select_hook returns.
     */
    public static  String rcv_buff = "", no_adv = "0";

    public static boolean sp_file = false;

    public static Semaphore semaphore_sf = new Semaphore(1);

    public static long minimum_visibility = 5000;
    public static long rem_sec = 0;
    /**
     * disable_sem starts true, so take_sem_lock and release_sem_lock do nothing until it is
     * cleared.
     */
    public static boolean  disable_sem=true, num_changed = false;
    /**
     * One permit, so at most one request runs between take_sem_lock and release_sem_lock while
     * disable_sem is false.
     */
    public static Semaphore semaphore = new Semaphore(1);

    public static long autoClose = 30000;

    public static int Delta = 60*1000;

    public static long consumptioninkb = 100; // 100kb
    public static long last_played_epoch = 0;
    public static long advTimeSecs = 2*60; // 2 min
    public static boolean isAdvEnabled = true;
    public static boolean firsttime = true;
    public static boolean stopPull = false;

    /**
     * routerConfigPulled is reset to 0 by cleanNetwork when the socket is closed.
     */
    public static int aspecto_num = 21, aspecto_denom = 9, hbeatstarted=2, routerConfigPulled=0;
    public static double lat_old = 0.0, lang_old = 0.0, lat = 0.0, lang = 0.0;
    public static int last_ads=1,adv_orient=2, f_success_cnt = 0, f_fail_cnt = 0, g_success_cnt = 0, g_fail_cnt=0;
    /**
     * routerKey is read by non_select_hook: when it holds a '#', the text after the first '#'
     * becomes the endpoint.
     */
    public static String routerConfig = "NA", routerKey = "", g_result = "NA", g_country = "NA", g_state = "NA", g_city = "NA", g_area="NA", g_tq = "NA", g_dist="NA", g_subLoc = "NA";
    public static String postalcode, reason="N/A";
    public static String posturl ="http://www.postalpincode.in/api/pincode/";
    public static String ustatus="NA", callee_status = "NA";
    /**
     * When https_enabled is false, gen_nio sends nothing and returns "". enable_timeout gates
     * whether READ_TIMEOUT and CONN_TIMEOUT are applied to a connection at all.
     */
    public static boolean https_enabled = true, enable_timeout = false, faceBookAds = false, ads_enabled = true;
    /**
     * "NA" stands for no token; non_select_hook fills it from the stored preference when one
     * exists.
     */
    public static String authToken = "NA";
    /**
     * Milliseconds; gen_nio overwrites both values on every call according to packet type, so
     * these initial 100*1000 = 100000 ms values hold only until the first request.
     */
    public static int READ_TIMEOUT = 100*1000, CONN_TIMEOUT = 100*1000;
    public static long lasthbeat_adv = 0, lasthbeat = 0, hbeatmillis = 30000;
    public static String fancy_url="NA", fancy_id="NA", fancy_local_path="NA";

    public static String areaid="", router_cnt = "", user_cnt = "";
    public static List lat_lst = null, lng_lst = null, addr_lst=null;

    public static String img_lnk="";
    /**
     * Shared parse buffer overwritten by loginAsync_ex, gen_nio and non_select_hook; its contents
     * after a call depend on which of them ran last.
     */
    public static JSONObject jsonObject=null;
    public static String play_cur_Ver, playstore_link, laystore_link, play_usage, profession, gender, llong, llat, distid, stateid, countrid, uniquecode, organization_id;
    public static String ext_upload_url = "https://uploads.example/", help_url, religion, cityid;
    public static boolean isDopa = false;
    static int paintDelay = 2;

    public static String vta = "NA", MY_IP="NA", rKey="", talukid;
    public static boolean bypassGoogle = false;

    public static int pulling_adv = 2;

    public static boolean addCaching = false;
    public static boolean dbg_panel = false;
    public static int skip_ops = 0, fb_error_code=0;
    public static String asyncstatus="NA";
    public static long ad_file_size = 0;
    public static String fb_status="NA";
    public static long total_play=0,remaining_adv_dur=0, current_pfid_play_duration=0;
    public static String last_played_brand="", partial_file="NA";
    public static LinkedHashMap<String,adObj> adMap = new LinkedHashMap<String,adObj>();
    public static TreeMap<String,HashMap<String,hitObj>> adHitMap = new TreeMap<String,HashMap<String,hitObj>>();

    public static TreeMap<String,String> configMap = new TreeMap<String,String>();
    public static List configLst = new ArrayList();
    public static adObj glbAdvObj = null;
    public static boolean fbgoogle_active = false;
    public static long googleAdLoadedEpoch=0, fbAdLoadedEpoch=0;
    public static long max_hits = 2, max_dur = 30;
    public static float aspectRatio = 1.0f;
    public static int get_logo = 0;
    public static List bannedLst = new ArrayList(); //bann List
    public static String routerActivated = "0", full_secs = "60", af_siteid = "ACMESITE", onlyfull = "0", is_moving="0", logo_mode="0";
    public static boolean is_logo=false, only_logo=false;
    public static String peradv="-1";
    public static int rsdur = 0;
    public static String silentdur = "-1", gunit="NA", funit="NA";
    public static String adplay="NA";
    public static int asklcladv_int = 0, disable_logo_silent = 0;
    public static int totaldispsecs=0, skips_p_day = 0, skips_p_secs = 0;
    public static String asklcladv = "NA";
    public static String AppVersion = "1.0.41";
    public static String bannedListStr = "";
    public static boolean toggleWindow = false;

    public static int total_seconds = 0;
    public static boolean lock_status = false;

    /**
     * Returns the semaphore permit taken by take_sem_lock; it skips this while disable_sem is
     * true, so the two calls stay balanced only if the flag does not change in between.
     */
    public static void release_sem_lock(){
        if (disable_sem)
            return;
        if(semaphore != null) {
            semaphore.release();
            System.out.println("semaphore="+semaphore);
        }
    }

    /**
     * Blocks until the single permit is free. On interruption it sets error_code 101 and rcv_buff
     * to the lock-failure marker and returns false; the caller then must not release. When
     * disabled or when no semaphore exists, it reports success without blocking.
     */
    public static boolean take_sem_lock(){
        if (disable_sem)
            return true;
        if(semaphore != null) {
            try {
                semaphore.acquire();
                System.out.println("semaphore="+semaphore);
                return true;
            } catch (InterruptedException e) {
                error_code = 101;
                rcv_buff = "ErrorCode#100";
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }
    public static int sz=0;

    public static String callno = "";
    public static String crafted_router_config = "NA";
    public static int configLstIdx = 0;

    public static String isMute = "1";
    public static boolean showVolume = false;

    public static boolean makecallfinished = true;
    public static boolean enable_local_caching = false;
    public static boolean async_started = false;
    public static String szmode="0", is_logo_glb = "0", szmode_prev = "0", mobileNumber = "NA";
    public static boolean noconsent = true;
    public static String deviceId = "NA";
    static boolean deMode = true;
    public static boolean noads = false;
    public static int play_mode = 0;
    public static long noadsepoch = 0;
    public static int isActivityVisible = 1;
    public static boolean is_playing = true;
    public static int win_status = 0, lastx = 0, lasty = 0;
    static long mkcall_diff = 0;
    static int what_playing;

    /**
     * Sends params as a UTF-8 JSON POST to a plain HTTP URL and returns the body for 200 or 201.
     * Any connect, handshake or I/O failure returns "ErrorCode#101". Any other status, or a
     * malformed URL, falls through to "ErrorCode#8".
     */
    public static String doPosthttp(String urlString, String params) {
        try {
            System.out.println("doPosthttp endPoint="+urlString);
            URL url = new URL(urlString);
            HttpURLConnection urlConnection = null;
            try {
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestProperty("Accept", "application/json");
                // Without enable_timeout, the connection keeps the platform's default timeouts and
                // ignores the values gen_nio set.
                if (enable_timeout) {
                    urlConnection.setReadTimeout(READ_TIMEOUT);
                    urlConnection.setConnectTimeout(CONN_TIMEOUT);
                    System.out.println("HTTP READ_TIMEOUT="+READ_TIMEOUT+" CONN_TIMEOUT="+CONN_TIMEOUT);
                }
                // setDoOutput must come before getOutputStream, and the body must be written and
                // closed before getResponseCode sends the request and waits for the status.
                urlConnection.setDoOutput(true);
                OutputStream os = urlConnection.getOutputStream();
                os.write(params.getBytes("utf-8"));
                os.flush();
                os.close();
                int responseCode = urlConnection.getResponseCode();
                System.out.println("responseCode-->" + responseCode);
                if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED) {// 200/201
                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                    String s = readStream(in);
                    urlConnection.disconnect();
                    return s;
                } else {
                    // A rejected request, for example a 401 or a 500, marks the stored login as
                    // "-1" and the stored token as "NA"; gen_nio and non_select_hook later read
                    // these keys to decide on relogin.
                    SharedPreferenceUtils.save_val("isLoggedIn", "-1", ctx);
                    SharedPreferenceUtils.save_val("authToken", "NA", ctx);
                }
            } catch (ConnectException e) {
                System.out.println("CONN_TIMEOUT="+CONN_TIMEOUT);
                System.out.println("READ_TIMEOUT="+READ_TIMEOUT);
                e.printStackTrace();
                return "ErrorCode#101";
            } catch (SSLHandshakeException e) {
                e.printStackTrace();
                System.out.println("IOException");
                return "ErrorCode#101";
            } catch (IOException e) {
                e.printStackTrace();
                System.out.println("IOException");
                return "ErrorCode#101";
            } finally {
                // The finally block runs after the returns above too, so every path ends with the
                // connection disconnected.
                if (urlConnection != null)
                    urlConnection.disconnect();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return "ErrorCode#8";

    }

    public static String doPost(String urlString, String params) {
        String retStr = "";
        if (urlString.contains("https://")) {
            retStr = doPosthttps(urlString, params);
        } else {
            retStr = doPosthttp(urlString, params);
        }
        return retStr;
    }

    /**
     * Same request flow and return codes as doPosthttp, but first installs the socket factory from
     * SSLTrustManager and a NullHostNameVerifier on the connection, so the TLS handshake and host
     * check follow those classes.
     */
    public static String doPosthttps(String urlString, String params) {
        try {
            SSLTrustManager sslTrustManager = new SSLTrustManager();
            SSLSocketFactory sslSocketFactory = sslTrustManager.GetSocketFactory();

            System.out.println("doPosthttps endPoint=" + urlString);
            URL url = new URL(urlString);
            HttpsURLConnection urlConnection = null;
            try {
                urlConnection = (HttpsURLConnection) url.openConnection();
                urlConnection.setSSLSocketFactory(sslSocketFactory);
                urlConnection.setHostnameVerifier(new NullHostNameVerifier());
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestProperty("Accept", "application/json");
                if (enable_timeout) {
                    urlConnection.setReadTimeout(READ_TIMEOUT);
                    urlConnection.setConnectTimeout(CONN_TIMEOUT);
                    System.out.println("HTTPS READ_TIMEOUT="+READ_TIMEOUT+" CONN_TIMEOUT="+CONN_TIMEOUT);
                }

                urlConnection.setDoOutput(true);
                OutputStream os = urlConnection.getOutputStream();
                os.write(params.getBytes("utf-8"));
                os.flush();
                os.close();
                int responseCode = urlConnection.getResponseCode();
                System.out.println("responseCode-->" + responseCode);
                if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED) {// 200/201
                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                    String s = readStream(in);
                    urlConnection.disconnect();
                    return s;
                } else {
                    SharedPreferenceUtils.save_val("isLoggedIn", "-1", ctx);
                    SharedPreferenceUtils.save_val("authToken", "NA", ctx);
                }
            } catch (ConnectException e) {
                System.out.println("CONN_TIMEOUT="+CONN_TIMEOUT);
                System.out.println("READ_TIMEOUT="+READ_TIMEOUT);
                e.printStackTrace();
                return "ErrorCode#101";
            } catch (SSLHandshakeException e) {
                e.printStackTrace();
                System.out.println("IOException");
                return "ErrorCode#101";
            } catch (IOException e) {
                e.printStackTrace();
                System.out.println("IOException");
                return "ErrorCode#101";
            } finally {
                if (urlConnection != null)
                    urlConnection.disconnect();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return "ErrorCode#8";
    }

    /**
     * Reads the body line by line as UTF-8 and appends "\n" after each line, so "a\r\nb" comes
     * back as "a\nb\n". An empty body yields "", which gen_nio treats as no reply. Closing the
     * reader also closes the given stream.
     */
    public static String readStream(InputStream is) throws IOException {
        BufferedReader br = new BufferedReader(new InputStreamReader(is, "utf-8"));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = br.readLine()) != null) {
            sb.append(line + "\n");
        }
        System.out.println(sb.toString());
        br.close();
        return sb.toString();
    }

    /**
     * Logs in with the mobile number and username, loading each from preferences when its field is
     * empty, and sends a packet of type 10 through non_select_hook. It reads the result from
     * error_code and rcv_buff, not from the return value. On success it sets usrid and persists it
     * as isLoggedIn.
     */
    public static void loginAsync_ex(final Context ctx) {
        if (mobnos.isEmpty()) mobnos = SharedPreferenceUtils.get_val("mobnos", ctx);
        if (username.isEmpty()) username = SharedPreferenceUtils.get_val("username", ctx);

        // JSONObject.quote escapes and wraps each value in double quotes; for example, mobnos
        // 98765 and username ab give {"mobno":"98765","username":"ab","points":8}.
        String login_pkt = "{\"mobno\":" + JSONObject.quote(mobnos) +
                ",\"username\":" + JSONObject.quote(username) +
                ",\"points\":" + 8 + "}";

        non_select_hook(ctx, login_pkt, 10);
        // Any nonzero code, including 101 from a failed lock or connection, ends the login with no
        // change to usrid.
        if (error_code != 0) {
            System.out.println("error_code==>" + error_code);
            return;
        }
        if (rcv_buff == null || rcv_buff.isEmpty()) {
            return;
        }
        try {
            jsonObject = new JSONObject(rcv_buff);
            if (jsonObject != null) {
                // getString throws JSONException when the reply has no uid, so a reply without uid
                // ends in the catch block with jsonObject set to null.
                String uid = jsonObject.getString("uid");
                if (uid != null && !uid.isEmpty() && !uid.equalsIgnoreCase("-1")) {
                    // Do nothing
                } else {
                    return; // log in failed
                }
                // A uid such as "42,43" gives usrid "42"; Arrays.asList returns a fixed-size list
                // backed by the split array.
                usrid_lst = Arrays.asList(uid.split(","));
                usrid = usrid_lst.get(0).toString();

                paswrd_lst = new ArrayList();
                paswrd_lst.add(mobnos);
                System.out.println("after packet sent usrid==" + usrid);
                if (usrid != null && !usrid.isEmpty() && !usrid.equalsIgnoreCase("-1")) {
                    SharedPreferenceUtils.save_val("isLoggedIn", usrid + "", ctx);
                }
            }
        } catch (JSONException e) {
            jsonObject = null;
            e.printStackTrace();
        }
    }

    /**
     * Builds and posts one request and sets error_code from the reply. The returned string is the
     * raw reply, or "" when HTTPS is disabled, the packet is empty or no body came back. It also
     * returns "ErrorCode#8" when login_pkt is not valid JSON.
     */
    public static String gen_nio(String login_pkt, int pkt_type, Context ctx) {
        String retStr = "", netstatus = null;
        String tmp = "";

        if (ctx!=null) {
            netstatus = SharedPreferenceUtils.get_val("netstatus", ctx);
        }

        // Packet types 20 and 23 get 30 s, types 41 and 186 get 5 s, and every other type gets 15
        // s. These values take effect only when enable_timeout is true.
        switch (pkt_type) {
            case 20:
            case 23:
                CONN_TIMEOUT = 30 * 1000;
                READ_TIMEOUT = 30 * 1000;
                break;
            case 41:
            case 186:
                CONN_TIMEOUT = 5 * 1000;
                READ_TIMEOUT = 5 * 1000;
                break;
            default:
                CONN_TIMEOUT = 15 * 1000;
                READ_TIMEOUT = 15 * 1000;
        }

        if(https_enabled) {
            if (login_pkt!=null && !login_pkt.isEmpty()) {
                error_code = 0;

                // Packet types 10, 40 and 41 skip the stored-login check below. Because
                // loginAsync_ex sends type 10, a relogin never triggers another relogin.
                if (pkt_type==10 || pkt_type==41 || pkt_type==40) {
                    // Do nothing
                } else {
                    String tmpAuthToken = SharedPreferenceUtils.get_val("authToken", ctx);
                    String tmpusrid = SharedPreferenceUtils.get_val("isLoggedIn", ctx);
                    System.out.println("while offline mode usrid=="+tmpusrid+" tmpAuthToken::"+tmpAuthToken);
                    // Valid in-memory values win over the stored ones and are written back, so the
                    // stored user id and token catch up with the current session.
                    if(usrid!=null && !usrid.isEmpty() && !usrid.equalsIgnoreCase("-1") && !usrid.equalsIgnoreCase("NA")){
                        tmpusrid = usrid;
                        SharedPreferenceUtils.save_val("isLoggedIn", usrid, ctx);
                    }
                    if(authToken!=null && !authToken.isEmpty() && !authToken.equalsIgnoreCase("NA")){
                        tmpAuthToken = authToken;
                        SharedPreferenceUtils.save_val("authToken", authToken, ctx);
                    }

                    tmp = tmpAuthToken;
                    System.out.println("RELOGIN tmp=" + tmp+" tmpLogin:"+tmpusrid+" authToken="+authToken);
                    // The lock is released first because loginAsync_ex calls non_select_hook,
                    // which takes the same one-permit semaphore and would otherwise wait on this
                    // thread. The relogin also overwrites rcv_buff, error_code and jsonObject
                    // before this request continues.
                    if (tmpusrid==null || tmpusrid.isEmpty() || tmpusrid.equalsIgnoreCase("-1")) {
                        System.out.println("trying to relogin");
                        // Try to relogin again
                        login_status = 0;
                        release_sem_lock();
                        loginAsync_ex(ctx);
                    }
                }

                try {
                    // Parsing login_pkt rejects malformed packets before sending; tlvNo carries
                    // the packet type to the server.
                    jsonObject = new JSONObject(login_pkt);
                    jsonObject.put("tlvNo", pkt_type);
                    String tmpusrid = SharedPreferenceUtils.get_val("isLoggedIn", ctx);
                    jsonObject.put("authToken", authToken);
                    // The uid is usrid when it is non-empty. It is "-1" only when both usrid and
                    // the stored login are empty, and otherwise no uid is added, leaving any uid
                    // already in login_pkt.
                    if (usrid != null && !usrid.isEmpty()) {
                        jsonObject.put("uid", usrid+"");
                    } else if (tmpusrid == null || tmpusrid.isEmpty()) {
                        jsonObject.put("uid", "-1");
                    }

                    String js = jsonObject.toString();
                    retStr = doPost(endPoint, js);

                    System.out.println("doPost=" + retStr);
                    // A null or empty reply returns at once, leaving error_code at the 0 set
                    // earlier.
                    if (retStr == null || retStr.isEmpty()) {
                        return retStr;
                    } else {
                        rcv_buff = retStr;
                        // Handle error codes here
                        error_code = 0;
                        // (?s) lets . cross the newlines that readStream adds, and (?!\d) stops a
                        // longer code from matching a shorter one. For example, "ErrorCode#23\n"
                        // fails the #2 test and reaches the generic branch below.
                        if (rcv_buff.matches("(?s).*ErrorCode#0(?!\\d).*")) {
                            error_code = 0; //Sucess
                            return rcv_buff;
                        } else if (rcv_buff.matches("(?s).*ErrorCode#2(?!\\d).*")) {
                            error_code = 2;
                            return rcv_buff;
                        } else if (rcv_buff.matches("(?s).*ErrorCode#8(?!\\d).*")) {
                            error_code = 8;
                            return rcv_buff;
                        } else if (rcv_buff.matches("(?s).*ErrorCode#101(?!\\d).*")) {
                            error_code = 101; //Server not reachable
                            return rcv_buff;
                        } else if (rcv_buff.contains("ErrorCode")) {
                            System.out.println("rcv_buff======>>>>" + rcv_buff);
                            String[] split = rcv_buff.split("#");
                            System.out.println("split[1]-->" + (split.length > 1 ? split[1] : ""));
                            System.out.println("split[0]-->" + split[0]);
                            if (split.length == 2) {
                                try {
                                    error_code = Integer.parseInt(split[1].trim());
                                } catch (NumberFormatException ex) {
                                    error_code = 8;
                                }
                            }
                            return rcv_buff;
                        } else {
                            System.out.println("ErrorCode -->" + error_code);
                        }
                    }

                } catch (JSONException e) {
                    System.out.println("pkt_type [" + pkt_type + "] Invalid JSON=" + login_pkt);
                    e.printStackTrace();
                    return "ErrorCode#8";
                }
            }
        }
        return retStr;
    }

    /**
     * Wraps gen_nio with the lock, endpoint choice and user-id restoration, and afterwards
     * persists endPoint, major and minor from a successful reply. It returns the raw reply, or
     * "ErrorCode#100" when the lock cannot be taken, in which case the lock is not released.
     */
    public static  String non_select_hook(Context ctx, String login_pkt, int pkt_type) {

        boolean locked = take_sem_lock();
        if (!locked) {
            error_code = 101;
            rcv_buff = "ErrorCode#100";
            return rcv_buff;
        }
        String endPoint_ex = SharedPreferenceUtils.get_val("endPoint", ctx);
        if (endPoint_ex!=null && !endPoint_ex.isEmpty()){
            endPoint = endPoint_ex.trim();
        }

        if (routerKey!=null && !routerKey.isEmpty()) {
            String[] split = routerKey.split("#");
            if (split!=null && split.length>=2){
                endPoint = split[1]; // endPoint delivered from router itself
            }
        }
        if (devMode==1) {
            endPoint = debugEndPoint;
        }
        // This one exact address is rewritten from https to http so that doPost sends it through
        // doPosthttp.
        if (endPoint.equalsIgnoreCase("https://203.0.113.34:5011/")) {
            endPoint = endPoint.replace("https","http");
        }
        System.out.println("endPoint::["+endPoint+"]");
        // A stored token other than "NA" replaces the in-memory authToken before gen_nio copies it
        // into the packet.
        String at = SharedPreferenceUtils.get_val("authToken", ctx);
        if (at!=null && !at.isEmpty() && !at.equalsIgnoreCase("NA")){
            authToken = at;
        }

        // Restoration code for usrid
        String isLoggedIn = SharedPreferenceUtils.get_val("isLoggedIn", ctx);
        // When the session has a valid usrid but the stored login is "-1", the stored value is
        // repaired from memory first.
        if (usrid!=null && !usrid.isEmpty() && !usrid.equalsIgnoreCase("-1")) {
            if (isLoggedIn!=null && !isLoggedIn.isEmpty() && isLoggedIn.equalsIgnoreCase("-1")) {
                SharedPreferenceUtils.save_val("isLoggedIn", usrid, ctx);
                isLoggedIn = SharedPreferenceUtils.get_val("isLoggedIn", ctx);
            }
        }
        System.out.println("Before Restore :"+isLoggedIn+" usrid="+usrid);
        // The reverse case restores usrid from the stored login, using its first comma-separated
        // part. For example, stored "42,43" with usrid "-1" gives usrid "42".
        if(isLoggedIn!=null && !isLoggedIn.isEmpty() && !isLoggedIn.equalsIgnoreCase("null") &&  !isLoggedIn.equalsIgnoreCase("NA") && ! isLoggedIn.equalsIgnoreCase(usrid)){
            if (usrid.equalsIgnoreCase("-1") && !isLoggedIn.equalsIgnoreCase("-1")) {
                System.out.println("Restoring " + isLoggedIn);
                usrid_lst = Arrays.asList(isLoggedIn.split(","));
                usrid = usrid_lst.get(0).toString();
            }
        }

        System.out.println("NIO pkt_type ="+pkt_type+ " authToken=" + authToken + " PKT=" + login_pkt + " usrid==>" + usrid);
        String ret = gen_nio(login_pkt, pkt_type, ctx);

        // Success means error_code 0 and no transport failure. Replies carrying an ErrorCode
        // marker are returned unparsed.
        if (error_code == 0 && !ret.equalsIgnoreCase("ErrorCode#101")) {
            if (ret.contains("ErrorCode")) {
                return ret;
            } else {
                // parse for endPoint
                try {
                    jsonObject = new JSONObject(ret);
                    // This local endPoint shadows the static field, so the new address is only
                    // saved to preferences and takes effect from the next call. getString throws
                    // on a missing key, which also skips the later keys, so a reply without
                    // endPoint saves neither major nor minor.
                    String endPoint = jsonObject.getString("endPoint");
                    if (endPoint != null && !endPoint.isEmpty()) {
                        SharedPreferenceUtils.save_val("endPoint", endPoint, ctx);
                    }
                    String major = jsonObject.getString("major");
                    if (major != null && !major.isEmpty()) {
                        SharedPreferenceUtils.save_val("major", major, ctx);
                    }
                    String minor = jsonObject.getString("minor");
                    if (minor != null && !minor.isEmpty()) {
                        SharedPreferenceUtils.save_val("minor", minor, ctx);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            release_sem_lock();
            return ret;
        } else {
            System.out.println("ErrorCode Returned ==" + error_code + " pkt_type=" + pkt_type + " login_pkt=" + login_pkt);
            release_sem_lock();
            return ret;
        }
    }

    /**
     * Always reports false.
     */
    public static boolean isJobServiceOn( Context context ) {
        return false;
    }

    public static void StartBackgroundTask(Context ctx) {
        System.out.println("Service Status |:" + disable_my_service);
    }

    public static void StopServiceGen(final Context ctx, final Class cls) {
    }

    private static void startPictureIn(Context ctx) {
    }

    /**
     * Always reports false and starts nothing.
     */
    public static boolean start_adv_service(Context ctx) {
        return false;
    }

    /**
     * Ends the whole process through System.exit(0); the Context is not used.
     */
    public static void LogMeOut(Context ctx) {
        System.exit(0);
    }

    /**
     * The socket is closed only when connected, but it is cleared either way. If close throws, the
     * socket stays set and routerConfigPulled and isAdvEnabled keep their values.
     */
    public static void cleanNetwork(){  // close the TCP socket and reset network related state
        if (connectedSocket!=null) {
            try {
                System.out.println("Cleaning up");
                if (connectedSocket.isConnected())
                    connectedSocket.close();
                connectedSocket = null;
                routerConfigPulled = 0; isAdvEnabled = false;
            } catch (IOException ioException) {
                ioException.printStackTrace();
            }
        } else {
            System.out.println("Socket:"+connectedSocket);
        }
    }

    /**
     * Each entry is a country name, then "- +", then its dialing code. Some codes contain a
     * hyphen, such as "+1-684", or two codes separated by a space.
     */
    public static String[] countries = {"Afghanistan- +93","Albania- +355","Algeria- +213","American Samoa- +1-684","Andorra- +376","Angola- +244","Anguilla- +1-264","Antarctica- +672","Antigua and Barbuda- +1-268","Argentina- +54","Armenia- +374","Aruba- +297","Australia- +61","Austria- +43","Azerbaijan- +994","Bahamas- +1-242","Bahrain- +973","Bangladesh- +880","Barbados- +1-246","Belarus- +375","Belgium- +32","Belize- +501","Benin- +229","Bermuda- +1-441","Bhutan- +975","Bolivia- +591","Bosnia and Herzegovina- +387","Botswana- +267","Brazil- +55","British Indian Ocean Territory- +246","British Virgin Islands- +1-284","Brunei- +673","Bulgaria- +359","Burkina Faso- +226","Burundi- +257","Cambodia- +855","Cameroon- +237","Canada- +1","Cape Verde- +238","Cayman Islands- +1-345","Central African Republic- +236","Chad- +235","Chile- +56","China- +86","Christmas Island- +61","Cocos Islands- +61","Colombia- +57","Comoros- +269","Cook Islands- +682","Costa Rica- +506","Croatia- +385","Cuba- +53","Curacao- +599","Cyprus- +357","Czech Republic- +420","Democratic Republic of the Congo- +243","Denmark- +45","Djibouti- +253","Dominica- +1-767","Dominican Republic- +1-809","East Timor- +670","Ecuador- +593","Egypt- +20","El Salvador- +503","Equatorial Guinea- +240","Eritrea- +291","Estonia- +372","Ethiopia- +251","Falkland Islands- +500","Faroe Islands- +298","Fiji- +679","Finland- +358","France- +33","French Polynesia- +689","Gabon- +241","Gambia- +220","Georgia- +995","Germany- +49","Ghana- +233","Gibraltar- +350","Greece- +30","Greenland- +299","Grenada- +1-473","Guam- +1-671","Guatemala- +502","Guernsey- +44-1481","Guinea- +224","Guinea-Bissau- +245","Guyana- +592","Haiti- +509","Honduras- +504","Hong Kong- +852","Hungary- +36","Iceland- +354","India- +91","Indonesia- +62","Iran- +98","Iraq- +964","Ireland- +353","Isle of Man- +44-1624","Israel- +972","Italy- +39","Ivory Coast- +225","Jamaica- +1-876","Japan- +81","Jersey- +44-1534","Jordan- +962","Kazakhstan- +7","Kenya- +254","Kiribati- +686","Kosovo- +383","Kuwait- +965","Kyrgyzstan- +996","Laos- +856","Latvia- +371","Lebanon- +961","Lesotho- +266","Liberia- +231","Libya- +218","Liechtenstein- +423","Lithuania- +370","Luxembourg- +352","Macau- +853","Macedonia- +389","Madagascar- +261","Malawi- +265","Malaysia- +60","Maldives- +960","Mali- +223","Malta- +356","Marshall Islands- +692","Mauritania- +222","Mauritius- +230","Mayotte- +262","Mexico- +52","Micronesia- +691","Moldova- +373","Monaco- +377","Mongolia- +976","Montenegro- +382","Montserrat- +1-664","Morocco- +212","Mozambique- +258","Myanmar- +95","Namibia- +264","Nauru- +674","Nepal- +977","Netherlands- +31","Netherlands Antilles- +599","New Caledonia- +687","New Zealand- +64","Nicaragua- +505","Niger- +227","Nigeria- +234","Niue- +683","North Korea- +850","Northern Mariana Islands- +1-670","Norway- +47","Oman- +968","Pakistan- +92","Palau- +680","Palestine- +970","Panama- +507","Papua New Guinea- +675","Paraguay- +595","Peru- +51","Philippines- +63","Pitcairn- +64","Poland- +48","Portugal- +351","Puerto Rico- +1-787 1-939","Qatar- +974","Republic of the Congo- +242","Reunion- +262","Romania- +40","Russia- +7","Rwanda- +250","Saint Barthelemy- +590","Saint Helena- +290","Saint Kitts and Nevis- +1-869","Saint Lucia- +1-758","Saint Martin- +590","Saint Pierre and Miquelon- +508","Saint Vincent and the Grenadines- +1-784","Samoa- +685","San Marino- +378","Sao Tome and Principe- +239","Saudi Arabia- +966","Senegal- +221","Serbia- +381","Seychelles- +248","Sierra Leone- +232","Singapore- +65","Sint Maarten- +590","Slovakia- +421","Slovenia- +386","Solomon Islands- +677","Somalia- +252","South Africa- +27","South Korea- +82","South Sudan- +211","Spain- +34","Sri Lanka- +94","Sudan- +249","Suriname- +597","Svalbard and Jan Mayen- +47","Swaziland- +268","Sweden- +46","Switzerland- +41","Syria- +963","Taiwan- +886","Tajikistan- +992","Tanzania- +255","Thailand- +66","Togo- +228","Tokelau- +690","Tonga- +676","Trinidad and Tobago- +1-868","Tunisia- +216","Turkey- +90","Turkmenistan- +993","Turks and Caicos Islands- +1-649","Tuvalu- +688","U.S. Virgin Islands- +1-340","Uganda- +256","Ukraine- +380","United Arab Emirates- +971","United Kingdom- +44","United States- +1","Uruguay- +598","Uzbekistan- +998","Vanuatu- +678","Vatican- +379","Venezuela- +58","Vietnam- +84","Wallis and Futuna- +681","Western Sahara- +212","Yemen- +967","Zambia- +260","Zimbabwe- +263"};

}
