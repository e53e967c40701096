/*
 * Runs a desktop ad client: a Swing status frame that, once started, keeps a TCP heartbeat with
 * the local gateway, asks a backend (through postWrap) for the next ad, caches its media and hands
 * it to a player widget. After construction a programmatic button click starts a background thread
 * that calls displayAdsLoop about once a second; each tick either runs a heartbeat or advances the
 * ads, with PlaytimedAdv pulling new ones through make_call, AsyncMakeCall, onPostExecute and
 * populateMap, and pullAds picking and counting down the current one. Nearly all state lives in
 * kFoneGLB statics and SharedPreferenceUtils keys, so order matters: heartbeats supply the router
 * key that ad requests send, and router config decides whether ads or the network are allowed.
 * Per-day hit counts put an ad on a banned list once it reaches its max_hits. A plain-text config
 * read at startup drives an optional self-upgrade that downloads files, writes a restart batch
 * file and exits.
 */
package fennetia;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.widget.FrameLayout;

import genericlib.GenericLib;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;


public class Start_Session extends javax.swing.JFrame {

    public static JSONObject json_Object = null;
    public static List mainvideoUrls = new ArrayList<>();
    GenericLib genobj = Login_New1.qt;

    private Timer timer;
    public static boolean isMuted = true;
    public static Context ctx = null;
    private String cityid = "";
    private String round_type = "";
    private String profession = "";
    private String gender = "";
    private String talukid = "";
    private String distid = "";
    private String stateid = "";
    private String countrid = "";
    private String roamingareaid = "";
    private List<String> callee_id_lst = null;
    private List<String> usrid = null;
    String USRID = "";
    private boolean loginMsgShown = false;
    private boolean close_con = false;
    ByteBuffer sendMessage = null;
    /**
     * Keys of ads that pullAds found expired. They are removed from kFoneGLB.adMap at the start of
     * the next pullAds call rather than inside the loop that flagged them, because that loop is
     * iterating the map at the time.
     */
    List lst = new ArrayList();
    private String videoUrl = "";
    private String gifDur = "0";
    private String gPlay_dur = "0";
    int adDur = 10 * 1000;
    private int enabled_ads_type = 0;
    private String pt = "0";
    private String description = "";
    private String pfid = "";
    private String adv_Link = "";
    private List<String> dur = null;
    private List<String> ering_lst = null;
    private List<String> img_lnk = null;
    private List<String> callid_lst = null;
    private String vendid = "";
    private String branding = "";
    private int google_ads = 0;
    /**
     * First entry of the link list from the last ad reply; AsyncMakeCall reports Success only when
     * this is non-empty and a profile type came with it.
     */
    public static String links = "";
    /**
     * Today's bucket key, built in populateMap and used to index kFoneGLB.adHitMap; the preference
     * key for the same counts adds "_hits" to it.
     */
    public static String dtStr = "";
    private int adv_close_ex = 0;
    private List<String> link;
    private List<String> ptype;
    private List<String> setepoch;
    private List<String> description_lst;
    private List<String> profile_id_lst = null;
    private int dont_close = 0;
    private int ptype_cur_org = 0;
    /**
     * Only slot 0 is read: when it holds "Error", onPostExecute treats the round as NoNet.
     */
    private String[] result_ex = new String[10];
    private boolean enable_silent_ads = false;
    private int offlineMode = 0;
    private boolean nopoints = false;
    private VideoPlayerSwingWidget_EXP playerobj = null;
    /**
     * Details of the ad currently on screen, copied from kFoneGLB.glbAdvObj by setVideoView when
     * its media is an http or https URL; brandName also labels the player.
     */
    public static String brandName = "...";
    public static String AdvUrl = "NA";
    public static String mobile = "";
    public static String slat = "";
    public static String slong = "";
    public static String islogo = "";
    public static String szmode = "";
    private String offeres = "";
    private String locale = "";
    private int voice_played = 0;
    private int open_trigered;
    private boolean adv_play;
    private String religion = "NA";
    private String llong = "0";
    private String llat = "0";
    private String connecting_hit = "0";
    private int bad_network = 0;
    private int open_pulled = 0;
    private int msg_type = -1;
    FrameLayout adsMsgLayout;
    FrameLayout videoAdsLayout;
    /**
     * Loopback port bound by the constructor as a single-instance lock: a second process cannot
     * bind it and exits.
     */
    private static final int PORT = 44555;
    /**
     * The lock holds only while this socket stays open; the operating system frees the port when
     * the process ends.
     */
    private static ServerSocket lockSocket;

    /**
     * Parallel lists from the login reply in login_call: index i of every list describes the same
     * account, so they are always read with one shared index.
     */
    List usrid_Lst = null;
    List usrname_Lst = null;
    List mobno_Lst = null;
    List utype_Lst = null;
    List token_Lst = null;
    List pswd_Lst = null;
    List usrid_lst = null;

    /**
     * Creates new form Start_Session
     */
    public Start_Session() {

        // Components must exist first: the lock check may show a dialog, and doClick and the label
        // updates below touch jButton4 and jLabel6 to jLabel10.
        initComponents();
        /* Single instance guard: binding the local port fails if another copy is running */
        if (lockSocket == null) {
            try {
                // Backlog 1 and a loopback-only bind, because only whether the port can be taken
                // matters; this code never calls accept on it.
                lockSocket = new ServerSocket(PORT, 1, InetAddress.getByName("127.0.0.1"));
                lockSocket.setReuseAddress(false);
            } catch (IOException e) {
                JOptionPane.showMessageDialog(null, "FenneTia Already Running");
                // Exit status 1 ends the second copy before it starts any heartbeat or ad thread.
                System.exit(1);
            }
        }
        System.out.println("kFoneGLB.no_adv ="+kFoneGLB.no_adv);
         
           // doClick runs jButton4ActionPerformed synchronously on this thread, so one heartbeat
           // is attempted and the background loop starts before the upgrade config is fetched.
           jButton4.doClick();
        
      
        // Fills kFoneGLB.new_server_version and is_forced_upgrade, which jLabel8 and upgrade()
        // read next, so it must run before both.
        DOWNLOAD_CONFIG_FILE();
        
        jLabel6.setText(kFoneGLB.usrid);
        jLabel7.setText(kFoneGLB.mobnos);
        jLabel8.setText(kFoneGLB.new_server_version);
        jLabel10.setText(kFoneGLB.version);
        // May open a confirm dialog or, for a forced upgrade, download files and exit the process
        // from inside the constructor.
        upgrade();
    }

    /**
     * Generated layout: a 250 by 259 window whose absolute-layout panel holds the user id, mobile,
     * local and remote version labels, the status label jLabel2, the start button jButton4 and the
     * Update button. The GEN markers mean the form editor rewrites this block, so layout changes
     * belong in the form, not here.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jPopupMenu1 = new javax.swing.JPopupMenu();
        jButton3 = new javax.swing.JButton();
        jButton5 = new javax.swing.JButton();
        jPanel1 = new javax.swing.JPanel();
        jPanel6 = new javax.swing.JPanel();
        jLabel2 = new javax.swing.JLabel();
        jButton4 = new javax.swing.JButton();
        jLabel3 = new javax.swing.JLabel();
        jLabel4 = new javax.swing.JLabel();
        jLabel5 = new javax.swing.JLabel();
        jButton1 = new javax.swing.JButton();
        jLabel6 = new javax.swing.JLabel();
        jLabel7 = new javax.swing.JLabel();
        jLabel8 = new javax.swing.JLabel();
        jLabel9 = new javax.swing.JLabel();
        jLabel10 = new javax.swing.JLabel();

        jButton3.setText("jButton3");

        jButton5.setText("jButton5");

        // Closing the window ends the JVM, which also stops the endless ad thread and frees the
        // instance-lock port.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);

        jPanel1.setBackground(new java.awt.Color(255, 255, 255));
        jPanel1.setMinimumSize(new java.awt.Dimension(800, 600));
        jPanel1.setPreferredSize(new java.awt.Dimension(1, 700));
        jPanel1.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        jPanel6.setBackground(new java.awt.Color(204, 204, 255));
        jPanel6.setBorder(javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.RAISED));
        jPanel6.setPreferredSize(new java.awt.Dimension(500, 440));
        jPanel6.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        jLabel2.setFont(new java.awt.Font("Times New Roman", 1, 18)); // NOI18N
        jPanel6.add(jLabel2, new org.netbeans.lib.awtextra.AbsoluteConstraints(330, 50, 80, 40));

        jButton4.setFont(new java.awt.Font("Times New Roman", 1, 18)); // NOI18N
        // The icon is loaded from the classpath; getResource returns null for a missing resource
        // and the ImageIcon constructor then throws, so the image must ship with the application.
        jButton4.setIcon(new javax.swing.ImageIcon(getClass().getResource("/img/gifgit (1).gif"))); // NOI18N
        jButton4.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton4ActionPerformed(evt);
            }
        });
        jPanel6.add(jButton4, new org.netbeans.lib.awtextra.AbsoluteConstraints(190, 0, 60, 30));

        jLabel3.setFont(new java.awt.Font("Times New Roman", 1, 12)); // NOI18N
        jLabel3.setText("User ID :");
        jPanel6.add(jLabel3, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 40, -1, 30));

        jLabel4.setFont(new java.awt.Font("Times New Roman", 1, 12)); // NOI18N
        jLabel4.setText("E -Mail :");
        jPanel6.add(jLabel4, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 80, -1, 30));

        jLabel5.setFont(new java.awt.Font("Times New Roman", 1, 12)); // NOI18N
        jLabel5.setText("local Version :");
        jPanel6.add(jLabel5, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 120, -1, 30));

        jButton1.setBackground(new java.awt.Color(102, 255, 102));
        jButton1.setFont(new java.awt.Font("Tahoma", 1, 16)); // NOI18N
        jButton1.setText("Update");
        jButton1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });
        jPanel6.add(jButton1, new org.netbeans.lib.awtextra.AbsoluteConstraints(70, 220, -1, -1));

        jLabel6.setFont(new java.awt.Font("Times New Roman", 1, 12)); // NOI18N
        jLabel6.setText("...");
        jPanel6.add(jLabel6, new org.netbeans.lib.awtextra.AbsoluteConstraints(70, 40, 170, 30));

        jLabel7.setFont(new java.awt.Font("Times New Roman", 1, 12)); // NOI18N
        jLabel7.setText("...");
        jPanel6.add(jLabel7, new org.netbeans.lib.awtextra.AbsoluteConstraints(70, 80, 170, 30));

        jLabel8.setFont(new java.awt.Font("Times New Roman", 1, 12)); // NOI18N
        jLabel8.setText("...");
        jPanel6.add(jLabel8, new org.netbeans.lib.awtextra.AbsoluteConstraints(90, 160, 150, 30));

        jLabel9.setFont(new java.awt.Font("Times New Roman", 1, 12)); // NOI18N
        jLabel9.setText("Rem Version :");
        jPanel6.add(jLabel9, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 160, -1, 30));

        jLabel10.setFont(new java.awt.Font("Times New Roman", 1, 12)); // NOI18N
        jLabel10.setText("...");
        jPanel6.add(jLabel10, new org.netbeans.lib.awtextra.AbsoluteConstraints(90, 120, 150, 30));

        jPanel1.add(jPanel6, new org.netbeans.lib.awtextra.AbsoluteConstraints(0, -1, 250, 260));

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(jPanel1, javax.swing.GroupLayout.PREFERRED_SIZE, 250, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jPanel1, javax.swing.GroupLayout.PREFERRED_SIZE, 259, javax.swing.GroupLayout.PREFERRED_SIZE)
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Starts the session once: the button is disabled and hidden so it cannot fire again, one
     * heartbeat is tried immediately, and a background thread with no exit is started. Which
     * thread depends on kFoneGLB.no_adv: anything but "1" runs the full ad loop every second,
     * while "1" shows only the logo and just sends a heartbeat every 25 seconds. Both threads
     * refresh jLabel2 with asyncstatus and reason after each pass.
     */
    private void jButton4ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton4ActionPerformed
        jButton4.setEnabled(false);
        jButton4.setVisible(false);
        System.out.println("loginMsgShown==" + loginMsgShown);
        // doHeartBeat already catches its own exceptions; this outer catch only guards anything
        // thrown around it.
        try {
            doHeartBeat();
        } catch (Exception e) {
            e.printStackTrace();

        }
        // no_adv must be non-null here, since equalsIgnoreCase is called on it.
        if (!kFoneGLB.no_adv.equalsIgnoreCase("1")) {
                setState(ICONIFIED);
                // The player window is created in both branches because displayAdsLoop and
                // setVideoView dereference playerobj, so it must exist before the thread starts.
                playerobj = new VideoPlayerSwingWidget_EXP();
                       
               Thread t = new Thread(new Runnable() {
                    public void run() {
                        // Each pass does one displayAdsLoop tick and then sleeps one second; that
                        // one-second rhythm is what makes pullAds count ad durations in seconds.
                        while (true) {
                            displayAdsLoop();
                            System.out.println(">>.>timer_ads:" + Login_New1.timer_ads);
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                           jLabel2.setText(kFoneGLB.asyncstatus + ":" + kFoneGLB.reason);
                        }
                    }
                });
                t.start();
            }
            else{
                setState(ICONIFIED);
                playerobj = new VideoPlayerSwingWidget_EXP();
                
                // Logo-only mode hides the link, call, map, mute and name controls because no ad
                // details are ever shown in it.
                playerobj.webLinkIcon.setVisible(false);
                playerobj.callIcon.setVisible(false);
                playerobj.mapIcon.setVisible(false);
                playerobj.muteIcon.setVisible(false);
                playerobj.videoNameLabel.setVisible(false);
                
                playerobj.playlogo("");
                
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        while (true) {
                            // Heartbeat only, every 25 seconds; nothing in this loop pulls or
                            // shows ads.
                            doHeartBeat();
                            try {
                                Thread.sleep(25000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            jLabel2.setText(kFoneGLB.asyncstatus + ":" + kFoneGLB.reason);
                        }
                    }
                });
                t.start();

            }
    }//GEN-LAST:event_jButton4ActionPerformed

    /**
     * Re-checks using the values fetched at startup; DOWNLOAD_CONFIG_FILE is not run again.
     */
    private void jButton1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton1ActionPerformed
       
         upgrade();
    }//GEN-LAST:event_jButton1ActionPerformed
    
    
   
    /**
     * Compares the local version with the server version as integers and acts only when the
     * server's is strictly greater. Both must parse as integers once neither is "NA" and the
     * server value is non-empty. Example: local "12", server "13" and is_forced_upgrade "1"
     * download at once with no prompt; any other flag asks with a Yes/No dialog; server "12" does
     * nothing.
     */
    public void upgrade(){
         System.out.println("kFoneGLB.new_server_version==" + kFoneGLB.new_server_version);
            if (!kFoneGLB.new_server_version.isEmpty()
                    && !kFoneGLB.new_server_version.equalsIgnoreCase("NA")
                    && !kFoneGLB.version.equalsIgnoreCase("NA")) {
                int currentVersion = Integer.parseInt(kFoneGLB.version.trim());
                int newVersion = Integer.parseInt(kFoneGLB.new_server_version.trim());
                if (newVersion > currentVersion) {
                    boolean isForcedUpgrade = kFoneGLB.is_forced_upgrade.equalsIgnoreCase("1");
                    if (isForcedUpgrade) {
                        downloadUpgradeFiles(kFoneGLB.new_server_version);
                    } else {
                        int option = JOptionPane.showConfirmDialog(null,
                                "A new software version is available.\n\n"
                                + "Current Version : " + currentVersion + "\n"
                                + "Latest Version : " + newVersion + "\n\n"
                                + "Do you want to download the update?",
                                "Software Update Available",
                                JOptionPane.YES_NO_OPTION,
                                JOptionPane.QUESTION_MESSAGE);
                        if (option == JOptionPane.YES_OPTION) {
                            downloadUpgradeFiles(kFoneGLB.new_server_version);
                        }
                    }
                }
            }
    }

    /**
     * Picks the Nimbus look and feel when installed (failures are only logged, leaving the
     * default) and then builds and shows the frame on the event thread, where the constructor's
     * blocking heartbeat and config download also run.
     */
    public static void main(String args[]) {
        try {
            for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    javax.swing.UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException ex) {
            java.util.logging.Logger.getLogger(Start_Session.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            java.util.logging.Logger.getLogger(Start_Session.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            java.util.logging.Logger.getLogger(Start_Session.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (javax.swing.UnsupportedLookAndFeelException ex) {
            java.util.logging.Logger.getLogger(Start_Session.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                new Start_Session().setVisible(true);
            }
        });
    }
    
    ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    /**
     * Wraps doHeartBeat_ex so no exception escapes to the loop thread, and always clears
     * kFoneGLB.async_started afterwards so displayAdsLoop's guard lets the next heartbeat start.
     * Returns true only when a heartbeat round-trip completed.
     */
    private boolean doHeartBeat() {
        boolean r = false;
        try {
            r = doHeartBeat_ex();
        } catch (Exception e) {
            System.out.println("Exception in heartbeat: " + e.getMessage());
            e.printStackTrace();
        } finally {
            kFoneGLB.async_started = false;
            System.out.println("Heartbeat finished - async_started reset to false");
        }
        return r;
    }
        /**
         * One heartbeat: checks local preconditions, reopens the gateway socket when needed, sends
         * the 22-byte MakeHbeat packet and stores the reply as kFoneGLB.routerKey. It also sets
         * kFoneGLB.reason for the status label and kFoneGLB.hbeatmillis, the wait displayAdsLoop
         * uses before the next beat: 10 s on entry, 30 s after success, 5 s after a socket
         * failure. Returns false without touching the network when login failed (close_con), the
         * ad window is closed, or no usable IP or gateway is stored.
         */
        private boolean doHeartBeat_ex() {
        System.out.println("close_con == " + close_con);
        // close_con is set by login_call after a failed login; from then on every beat only drops
        // the socket.
        if (close_con) {
            if (kFoneGLB.connectedSocket != null) {
                try {
                    kFoneGLB.connectedSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            System.out.println("retunring....");
            return false;
        }
        System.out.println("Not retunring....");
        kFoneGLB.hbeatmillis = 10000;
        String MYIP = SharedPreferenceUtils.get_val("MYIP", ctx);
        String MYGW = SharedPreferenceUtils.get_val("MYGW", ctx);
        System.out.println("NetM DBG  Connecting MYGW:" + MYGW + " MYIP:" + MYIP + " picture_in_running:" + kFoneGLB.picture_in_running + " kFoneGLB.disable_net:" + kFoneGLB.disable_net);
        // A forbidden network (process_router_cfg returned -1) drops the socket but does not
        // return; the checks below still run and a new socket may be opened.
        if (kFoneGLB.disable_net) {
            kFoneGLB.reason = "Net-Forbidden";
            if (kFoneGLB.connectedSocket != null) {
                try {
                    kFoneGLB.connectedSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (kFoneGLB.picture_in_running == false) {
            kFoneGLB.reason = "ADV-Closed";
            if (kFoneGLB.connectedSocket != null) {
                try {
                    kFoneGLB.connectedSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return false;
        }

        if (MYIP == null || MYIP.isEmpty() || MYIP.equalsIgnoreCase("0.0.0.0")) {
            /* Data Network */
            kFoneGLB.reason = "NO-N/W";
            System.out.println("DBG  Data network ");
            getSSIDName();

            return false;
        }
        if (MYIP == null || MYIP.isEmpty() || MYGW == null || MYGW.isEmpty() || MYGW.equalsIgnoreCase("127.0.0.1") || MYGW.equalsIgnoreCase("0.0.0.0")) {
            System.out.println("DBG  Wifi permissions");
            kFoneGLB.reason = "WIFI-PERMISSIONS";
            if (MYGW != null && (MYGW.equalsIgnoreCase("127.0.0.1") || MYGW.equalsIgnoreCase("0.0.0.0"))) {
                kFoneGLB.reason = "MOBILE-DATA";
            }
            getSSIDName();
            return false;
        }
        try {

            if (kFoneGLB.connectedSocket != null) {
                System.out.println("DBG  Status:" + kFoneGLB.connectedSocket.isConnected() + " connectedSocket:" + kFoneGLB.connectedSocket);
            } else {
                System.out.println("DBG  connectedSocket:" + kFoneGLB.connectedSocket);
            }

            // A socket that was closed or never connected is discarded so that a fresh one is
            // opened below.
            if (kFoneGLB.connectedSocket != null && (!kFoneGLB.connectedSocket.isConnected() || kFoneGLB.connectedSocket.isClosed())) {
                kFoneGLB.connectedSocket = null;
            }
            // Debug router mode replaces the gateway address and also overwrites kFoneGLB.GW_PORT,
            // which then stays changed for later beats.
            if (kFoneGLB.devModeRouter == 1) {
                MYGW = kFoneGLB.MY_DBG_ROUTER;
                kFoneGLB.GW_PORT = kFoneGLB.MY_DBG_PORT;
            }
            if (kFoneGLB.connectedSocket == null) {
                // No connect timeout is given, so the connect can block as long as the system
                // allows; the 10 s SO_TIMEOUT set next bounds only reads. TCP_NODELAY sends the
                // small heartbeat without coalescing, and keep-alive probes an idle link.
                kFoneGLB.connectedSocket = new Socket(MYGW, kFoneGLB.GW_PORT);
                kFoneGLB.connectedSocket.setKeepAlive(true);
                kFoneGLB.connectedSocket.setSoTimeout(10000);
                kFoneGLB.connectedSocket.setTcpNoDelay(true);
            }

            if (kFoneGLB.connectedSocket == null) {
                System.out.println("DBG  Connect wasnt successfull..");
                kFoneGLB.hbeatmillis = 5 * 1000;
                return false;
            }
            kFoneGLB.hbeatmillis = 30 * 1000;

            OutputStream output = kFoneGLB.connectedSocket.getOutputStream();
            InputStream inputStream = kFoneGLB.connectedSocket.getInputStream();
            // array() returns the whole backing array regardless of the flip, and its capacity is
            // exactly 22, so all heartbeat bytes are written.
            ByteBuffer byteBuffer = MakeHbeat();
            byte rdBuffer[] = new byte[1024];
            output.write(byteBuffer.array());
            // Only what this single read returns, up to 1024 bytes, is taken as the key. At end of
            // stream n is -1, so Math.max turns that into an empty routerKey instead of a failing
            // String constructor.
            int n = inputStream.read(rdBuffer);
            // AsyncMakeCall later splits this value on '#': field 0 is the router key, field 2 the
            // type and field 3 the tag.
            kFoneGLB.routerKey = new String(rdBuffer, 0, Math.max(n, 0), StandardCharsets.UTF_8);
            System.out.println("routerKey :[" + kFoneGLB.routerKey + "]");
            kFoneGLB.isAdvEnabled = true;
            kFoneGLB.reason = "FenneTia N/W";
            System.out.println("DBG  HBeat Done");
            return true;
        } catch (SocketException se) {
            System.out.println("DBG  Broken PIPE");
            se.printStackTrace();
            if (kFoneGLB.connectedSocket != null) {
                try {
                    kFoneGLB.connectedSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            kFoneGLB.reason = "CONTROLLER-OFF";
            kFoneGLB.connectedSocket = null;
            kFoneGLB.isAdvEnabled = false;
            kFoneGLB.hbeatmillis = 5 * 1000;
            System.out.println("DBG  Disabling Ads due to no connect .. ");
            return false;
        } catch (SocketTimeoutException se) {
            System.out.println("Timeout");
            se.printStackTrace();
            if (kFoneGLB.connectedSocket != null) {
                try {
                    kFoneGLB.connectedSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            kFoneGLB.reason = "CONTROLLER-OFF";
            kFoneGLB.connectedSocket = null;
            kFoneGLB.isAdvEnabled = false;
            kFoneGLB.hbeatmillis = 5 * 1000;
            System.out.println("DBG  Disabling Ads due to no connect .. ");
            return false;
        } catch (IOException e) {
            System.out.println("ERR");
            e.printStackTrace();
            if (kFoneGLB.connectedSocket != null) {
                try {
                    kFoneGLB.connectedSocket.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }

            kFoneGLB.reason = "CONTROLLER-OFF";
            kFoneGLB.connectedSocket = null;
            kFoneGLB.isAdvEnabled = false;
            kFoneGLB.hbeatmillis = 5 * 1000;
            System.out.println("Disabling Ads due to no connect .. ");

            return false;

        }
    }
    
    /**
     * Builds the little-endian heartbeat: current Unix seconds as a long, that value plus 40 as a
     * long, a zero int address and a zero short port, 8+8+4+2 = 22 bytes. Example: at second 1000
     * the two longs are 1000 and 1040. The buffer is also kept in sendMessage.
     */
    public ByteBuffer MakeHbeat() throws IOException {

        ByteBuffer pack = ByteBuffer.allocate(22);
        sendMessage = null;
        pack.order(ByteOrder.LITTLE_ENDIAN);

        long curEpoch = System.currentTimeMillis();
        curEpoch = curEpoch / 1000;
        long refEpoch = curEpoch + (60 - 20);
        int ipaddr = 0;
        short port = 0;

        pack.putLong(curEpoch);
        pack.putLong(refEpoch);
        pack.putInt(ipaddr);
        pack.putShort(port);

        // flip sets the limit to the 22 bytes written and the position to 0, so the buffer is
        // ready to be read from the start.
        pack.flip();
        sendMessage = pack;
        return sendMessage;
    }
    private String getSSIDName() {
        String ssid = "";
        WifiManager wifiManager = null;
        if (wifiManager != null) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                ssid = wifiInfo.getSSID();
                SharedPreferenceUtils.save_val("wifi_name", ssid, ctx);
                DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
                if (dhcpInfo != null) {
                    int gateway = dhcpInfo.gateway;
                    String ip = IpAddress(dhcpInfo.ipAddress);
                    String GW = IpAddress(gateway);
                    if (GW != null && (GW.equalsIgnoreCase("0.0.0.0") || GW.equalsIgnoreCase("127.0.0.1"))) {
                        kFoneGLB.reason = "MOBILE-DATA";
                    }
                    SharedPreferenceUtils.save_val("MYIP", ip, ctx);
                    SharedPreferenceUtils.save_val("MYGW", GW, ctx);
                    System.out.println("IP:" + ip + " GW:" + GW);
                }
            }
        }
        return ssid;
    }
     /**
      * Turns an int address into dotted text through toIPByteArray; returns "NA" when getByAddress
      * rejects the bytes.
      */
     private String IpAddress(int ip) {
        byte bytes[] = toIPByteArray(ip);
        InetAddress address;
        String strAddress = "NA";
        try {
            address = InetAddress.getByAddress(bytes);
            strAddress = address.getHostAddress();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        return strAddress;
    }
     /**
      * Takes the lowest byte first, matching the little-endian int that Android's DhcpInfo uses.
      * Example: 0x0100A8C0 gives bytes C0, A8, 00, 01, which IpAddress prints as 192.168.0.1.
      */
     public static byte[] toIPByteArray(int addr) {
        return new byte[]{(byte) addr, (byte) (addr >>> 8), (byte) (addr >>> 16), (byte) (addr >>> 24)};
    }
     /**
      * One tick of the ad thread, run about once a second. Outside debug-router mode it first
      * checks the gateway socket. Then it either starts a heartbeat, when hbeatmillis seconds have
      * passed since kFoneGLB.lasthbeat and none is running, or, if ads are enabled, tops up the
      * queue with PlaytimedAdv, takes this tick's step from pullAds under the semaphore and
      * updates the player. pullAds returns 1 for a new ad to show, 2 for an empty queue and -1
      * while an ad keeps playing.
      */
     private void displayAdsLoop() {

        if (kFoneGLB.devModeRouter == 0) {
            System.out.println("PLY connectedSocket:" + kFoneGLB.connectedSocket);
            if (kFoneGLB.connectedSocket != null) {
                getSSIDName();
                SharedPreferenceUtils.get_val("MYGW", ctx);

                // A socket that exists but is not connected is closed and cleared, and the next
                // beat is asked for after 1 s.
                if (kFoneGLB.connectedSocket != null && !kFoneGLB.connectedSocket.isConnected()) {
                    try {
                        kFoneGLB.connectedSocket.close();
                        kFoneGLB.hbeatmillis = 1 * 1000;
                        kFoneGLB.connectedSocket = null;
                    } catch (IOException e) {
                        // A failed close is rethrown unchecked; it propagates out of run() and
                        // ends the ad thread.
                        throw new RuntimeException(e);
                    }
                } else {
                    System.out.println("Socket is healthy :" + kFoneGLB.hbeatmillis);
                }

            } else {
                // No socket: switch to no-ads mode once and remember when it began in noadsepoch;
                // later passes keep that first timestamp.
                kFoneGLB.hbeatmillis = 1 * 1000;
                System.out.println("NULL SOCKET kFoneGLB.noads::" + kFoneGLB.noads);
                if (!kFoneGLB.noads) {
                    kFoneGLB.play_mode = 1;
                    kFoneGLB.noads = true;
                    if (kFoneGLB.noadsepoch == 0) {
                        kFoneGLB.noadsepoch = (System.currentTimeMillis()) / 1000;
                    }
                }
            }
        }

        long curEpoch = (System.currentTimeMillis()) / 1000;
        int hbeatFlagVal = (int) (curEpoch % (kFoneGLB.hbeatmillis / 1000));

        // Example: hbeatmillis 30000 gives hbm 30, so with lasthbeat at second 100 the next beat
        // is due from second 130. hbeatmillis below 1000 would make the modulo on the line above
        // divide by zero.
        long diff = (curEpoch - kFoneGLB.lasthbeat);
        long hbm = kFoneGLB.hbeatmillis / 1000;

        System.out.println(" ads_enabled:" + kFoneGLB.ads_enabled + "hbm :::: " + hbm + " diff:" + diff + "  kFoneGLB.async_started:" + kFoneGLB.async_started + " hbeatmillis:" + (kFoneGLB.hbeatmillis / 1000) + " curEpoch:" + curEpoch);
        // async_started keeps a second heartbeat from starting while one runs; because of the
        // else-if, no ad step happens on a tick that starts a heartbeat.
        if (diff >= hbm && kFoneGLB.async_started == false) {
            System.out.println("kFoneGLB.isActivityVisible:" + kFoneGLB.isActivityVisible);

            // While the activity is not visible (0) the network is cleaned instead and lasthbeat
            // is left as it was, so this branch is taken again on the next tick.
            if (kFoneGLB.isActivityVisible == 0) {

                kFoneGLB.cleanNetwork();
            } else {
                kFoneGLB.lasthbeat = curEpoch;
                /* Initiate HBEAT */

                initialHbeat();
            }
        } else if (kFoneGLB.ads_enabled) {

            PlaytimedAdv();

            String login_updated_status = SharedPreferenceUtils.get_val("login_update_status", ctx);
            System.out.println("login_updated_status:" + login_updated_status);

            System.out.println("isAdvEnabled:" + kFoneGLB.isAdvEnabled);
            if (kFoneGLB.isAdvEnabled) {

                // acquire_lock and release_lock bracket pullAds because it edits kFoneGLB.adMap,
                // which PlaytimedAdv also reads under the same lock.
                set_ad_orientation();
                acquire_lock();
                int ret = pullAds();
                release_lock();

                // is_playing is cleared and then set again for every result other than -1.
                kFoneGLB.is_playing = false;
                System.out.println("Toast ret:" + ret);

                // -3 shows every player control and, only while win_status is not yet 1, stops and
                // clears the shared VideoPlayerSwingWidget media player and sets win_status to 1.
                if (ret == -3) {
                    playerobj.webLinkIcon.setVisible(true);
                    playerobj.callIcon.setVisible(true);
                    playerobj.mapIcon.setVisible(true);
                    playerobj.muteIcon.setVisible(true);
                    playerobj.closeIcon.setVisible(true);
                    playerobj.videoNameLabel.setVisible(true);
                    if (kFoneGLB.win_status != 1) {

                        try {
                            if (VideoPlayerSwingWidget.mediaPlayer != null) {
                                VideoPlayerSwingWidget.mediaPlayer.stop();
                                VideoPlayerSwingWidget.mediaPlayer = null;

                            }
                            kFoneGLB.win_status = 1;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                    System.out.println("RETT:" + ret);
                }
                if (ret != -1) {
                    kFoneGLB.is_playing = true;
                    System.out.println("RETT:" + ret);
                }
               
                // Empty queue: unless dn_mode_logo_stat is non-zero the logo is shown with only
                // the close control; the tick ends here either way.
                if (kFoneGLB.glbAdvObj == null && ret == 2) {
                    System.out.println("Load Ads is triggering here");
                     if (kFoneGLB.dn_mode_logo_stat == 0) {
                        kFoneGLB.what_playing = 1;
                        playerobj.webLinkIcon.setVisible(false);
                        playerobj.callIcon.setVisible(false);
                        playerobj.mapIcon.setVisible(false);
                        playerobj.muteIcon.setVisible(false);
                        playerobj.closeIcon.setVisible(true);
                        playerobj.videoNameLabel.setVisible(false);
                        playerobj.playlogo("");
                    
               }
                    return;
                }
                // A newly chosen ad: its location and link are stored for the player's map and web
                // controls, the last window position is restored when coming from the stopped
                // state (win_status 1 becomes 2), and its media is shown.
                if (kFoneGLB.glbAdvObj != null && ret == 1) {
                    kFoneGLB.what_playing = 2;
                    playerobj.webLinkIcon.setVisible(true);
                    playerobj.callIcon.setVisible(true);
                    playerobj.mapIcon.setVisible(true);
                    playerobj.muteIcon.setVisible(true);
                    playerobj.closeIcon.setVisible(true);
                    playerobj.videoNameLabel.setVisible(true);
                    System.out.println("brandName:" + kFoneGLB.glbAdvObj.mBrandName);
                    System.out.println("url:" + kFoneGLB.glbAdvObj.url);
                    System.out.println("adv_Link:" + kFoneGLB.glbAdvObj.adv_Link);
                    System.out.println("Lat:" + kFoneGLB.glbAdvObj.slat);
                    System.out.println("Long:" + kFoneGLB.glbAdvObj.slng);

                    SharedPreferenceUtils.save_val("snlat", kFoneGLB.glbAdvObj.slat, ctx);
                    SharedPreferenceUtils.save_val("snlng", kFoneGLB.glbAdvObj.slng, ctx);
                    SharedPreferenceUtils.save_val("adv_Link", kFoneGLB.glbAdvObj.url, ctx);

                    if (kFoneGLB.win_status == 1) {

                        try {

                            kFoneGLB.win_status = 2;

                            VideoPlayerSwingWidget.mouseX = kFoneGLB.lastx;
                            VideoPlayerSwingWidget.mouseY = kFoneGLB.lasty;

                            System.out.println("kFoneGLB.lastx:" + kFoneGLB.lastx + " kFoneGLB.lastx:" + kFoneGLB.lastx);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                    // cache_path holds what populateMap copied from kFoneGLB.img_lnk for this ad.
                    popAds(kFoneGLB.glbAdvObj.cache_path);

                }

             
            }

        }
    }
   
    /**
     * Shows one ad's media through setVideoView and then resolves its brand name; "NA" means no
     * media and nothing changes. urlStr must be non-null.
     */
    private void popAds( String urlStr) {

        System.out.println("urlStr:" + urlStr);

        if (urlStr.equalsIgnoreCase("NA")) {
            return;
        }

  setVideoView(urlStr);

        setBrandDetails();
    }
    /**
     * The stored brandName preference is the default; the current ad's own non-empty mBrandName
     * overrides it.
     */
    private void setBrandDetails(){
        String brandName = SharedPreferenceUtils.get_val("brandName", ctx);
        if (kFoneGLB.glbAdvObj != null) {
            if (kFoneGLB.glbAdvObj.mBrandName != null && !kFoneGLB.glbAdvObj.mBrandName.isEmpty()) {
                brandName = kFoneGLB.glbAdvObj.mBrandName;
            }
        }

        if (brandName != null && !brandName.isEmpty()) {

        }
    }
    /**
     * Runs up to two heartbeats back to back and stores the outcome in kFoneGLB.isAdvEnabled. If
     * both fail, routerConfigPulled is cleared so the next AsyncMakeCall fetches router config
     * again. async_started is set while this runs so displayAdsLoop does not start another beat;
     * doHeartBeat also clears it on each return.
     */
    private void initialHbeat() {
        kFoneGLB.async_started = true;
        System.out.println("Starting hearbeat");
        kFoneGLB.isAdvEnabled = doHeartBeat();

        if (!kFoneGLB.isAdvEnabled) {
            kFoneGLB.isAdvEnabled = doHeartBeat();
        }
        if (!kFoneGLB.isAdvEnabled) {
            kFoneGLB.routerConfigPulled = 0;
        }

        kFoneGLB.async_started = false;
        if (kFoneGLB.firsttime) {
            kFoneGLB.firsttime = false;
            System.out.println("First Time");
        }

        System.out.println("Hbeat Finished");
    }
    /**
     * Blocks on kFoneGLB.semaphore_sf unless lock_status is set, in which case locking is skipped.
     * Returns 0, or -1 if interrupted. Each call must be paired with one release_lock, and
     * lock_status must not change between the two, or the permit count drifts.
     */
    int acquire_lock() {

        int ret = 0;

        if (kFoneGLB.lock_status) {
            return ret; // no lock
        }
        try {
            kFoneGLB.semaphore_sf.acquire();
            ret = 0;
        } catch (InterruptedException e) {
            e.printStackTrace();
            ret = -1;
        }
        return ret;
    }

    /**
     * Sums play_duration over all queued ads, the seconds of ad time still to run; returns -1 for
     * a null or empty map. Example: ads with 3 and 1 seconds left give 4, below PlaytimedAdv's
     * threshold of 5, so a new pull starts.
     */
    int get_total_seconds() {
        int tot_secs = 0;
        if ((kFoneGLB.adMap == null) || (kFoneGLB.adMap.size() == 0)) {
            return -1;
        }
        String key = "";

        adObj value = null;
        for (Map.Entry<String, adObj> entry : kFoneGLB.adMap.entrySet()) {
            value = entry.getValue();
            tot_secs += value.play_duration;
            key = entry.getKey();
            System.out.println("value.play_duration:" + value.play_duration + " key:" + key);
        }
        return tot_secs;
    }
    /**
     * Mirror of acquire_lock: releases only when lock_status is unset and must follow each
     * acquire_lock exactly once.
     */
    int release_lock() {
        if (kFoneGLB.lock_status) {
            return 0; // no lock
        }
        kFoneGLB.semaphore_sf.release();
        return 0;
    }

    /**
     * Asks the backend for the next ad and parses the reply into this object's fields and
     * kFoneGLB. It resets per-call state, resolves the user id, reads the router key from the last
     * heartbeat, fetches and applies router config, stops early when config or preferences forbid
     * ads, then sends the JSON request and reads the reply's comma-separated lists. Returns
     * "Success" for a link plus profile type, "NoData" when nothing should show, "Error" when
     * config bans ads or the network, "StopService" on error code 8, and "NoNet" for transport or
     * parse failures or a reply without links.
     */
    String AsyncMakeCall() {
        String rtNull = "NoData";
        kFoneGLB.makecallfinished = false;
        kFoneGLB.async_started = true;
        // lasthbeat_adv timestamps this pull; PlaytimedAdv later turns it into mkcall_diff.
        kFoneGLB.lasthbeat_adv = (System.currentTimeMillis()) / 1000;
        kFoneGLB.asyncstatus = "ADV_PULL_CALLED";

        locale = "";
        kFoneGLB.img_lnk = "";
        enable_silent_ads = false;
        offeres = "NA";
        String gender = SharedPreferenceUtils.get_val("gender", ctx);
        String user_profession = SharedPreferenceUtils.get_val("user_profession", ctx);
        String age = SharedPreferenceUtils.get_val("age", ctx);

        voice_played = 0;
        profile_id_lst = null;
        description_lst = null;
        setepoch = null;
        ptype = null;
        link = null;
        String ptype_cur = SharedPreferenceUtils.get_val("ptype_cur", ctx);
        if (ptype_cur == null || ptype_cur.isEmpty()) {
            ptype_cur = "-1";
        }

        adv_play = false;
        System.out.println("[[[usrid==" + kFoneGLB.usrid);
        // A missing, "-1" or "NA" user id falls back to the stored isLoggedIn id; if that is also
        // absent the request goes out as user "-1".
        if (kFoneGLB.usrid == null || kFoneGLB.usrid.isEmpty() || kFoneGLB.usrid.equalsIgnoreCase("-1") || kFoneGLB.usrid.equalsIgnoreCase("NA")) {
            String isLoggedIn = SharedPreferenceUtils.get_val("isLoggedIn", ctx);
            System.out.println("SILENT: isLoggedIn=" + isLoggedIn);
            if (isLoggedIn != null && !isLoggedIn.isEmpty() && isLoggedIn.equalsIgnoreCase("-1") == false) {
                System.out.println("READJUSTED -->" + usrid);
                enable_silent_ads = false;
                kFoneGLB.usrid = isLoggedIn;
            } else {
                kFoneGLB.usrid = "-1";
            }
        }

        ptype = null;
        String rkey = "NA";
        String rtype = "0";
        String rtag = "-1";

        // Example: routerKey "K#x#1#7" gives rkey "K", rtype "1" and rtag "7"; field 1 is not
        // used. A key with no '#' becomes rkey as a whole.
        if (kFoneGLB.routerKey != null && !kFoneGLB.routerKey.isEmpty()) {
            String[] split = kFoneGLB.routerKey.split("#");
            if (split != null && split.length >= 1) {
                rkey = split[0];
                kFoneGLB.rKey = rkey;
            }
            if (split != null && split.length >= 3) {
                rtype = split[2];
            }
            if (split != null && split.length >= 4) {
                rtag = split[3];
            }
        }
        System.out.println("kFoneGLB.routerConfigPulled::" + kFoneGLB.routerConfigPulled);
        // Router config is fetched once and then reused until a double heartbeat failure in
        // initialHbeat resets routerConfigPulled.
        if (kFoneGLB.routerConfigPulled == 0) {
            pull_router_cfg(rkey);
            kFoneGLB.routerConfigPulled = 1;
        }
        if (kFoneGLB.routerConfig == null || kFoneGLB.routerConfig.isEmpty()) {
            kFoneGLB.routerConfig = "NA";
        }

        kFoneGLB.disable_net = false;
        // disable_net is cleared first so that only the current config can set it again below,
        // when process_router_cfg returns -1.
        int rd = process_router_cfg();

        System.out.println("RD::" + rd);

        String g_fb_id_str = SharedPreferenceUtils.get_val("g_fb_id", ctx);
        String gunit_id_str = SharedPreferenceUtils.get_val("gunit_id", ctx);

        System.out.println("RD::" + rd + " g_fb_id_str:" + g_fb_id_str + " gunit_id_str:" + gunit_id_str);
        kFoneGLB.max_hits = 0;
        kFoneGLB.callno = "";
        // ads=1 skips this pull only when a g_fb_id or gunit_id stored from an earlier reply
        // exists.
        if (rd == 1 && ((g_fb_id_str != null && !g_fb_id_str.isEmpty()) || (gunit_id_str != null && !gunit_id_str.isEmpty()))) {
            kFoneGLB.asyncstatus = "ADV_PULL_SKIPPED_NO_ADS";
            return "NoData";
        }

        if (rd == 2) {
            kFoneGLB.asyncstatus = "ADV_PULL_SKIPPED_BAN_ADS";
            return "Error";
        }
        // Net=0 in the router config sets disable_net, which doHeartBeat_ex then reports as
        // Net-Forbidden, and drops the gateway socket.
        if (rd == -1) {
            kFoneGLB.asyncstatus = "ADV_PULL_SKIPPED_BAN_NET";
            kFoneGLB.disable_net = true;
            if (kFoneGLB.connectedSocket != null) {
                try {
                    kFoneGLB.connectedSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                kFoneGLB.connectedSocket = null;
            }

            return "Error";
        }

        // NOCUSTOME "1" stops the pull with NoData; VENDONLY is only forwarded in the request.
        String NOCUSTOME = SharedPreferenceUtils.get_val("NOCUSTOME", ctx);
        if (NOCUSTOME == null || NOCUSTOME.isEmpty()) {
            NOCUSTOME = "0";
        }

        if (NOCUSTOME.equalsIgnoreCase("1")) {
            kFoneGLB.asyncstatus = "ADV_PULL_SKIPPED_NOCUSTOME";
            return "NoData";
        }
        String VENDONLY = SharedPreferenceUtils.get_val("VENDONLY", ctx);
        if (VENDONLY == null || VENDONLY.isEmpty()) {
            VENDONLY = "0";
        }
        // Either advances round_type or, when the config lists special tags, builds
        // crafted_router_config, which replaces routerConfig in the request below.
        set_adv_round();
        System.out.println("bannedListStr:" + kFoneGLB.bannedListStr + " rkey:" + rkey + " rtype:" + rtype + " rtag:" + rtag);

        String login_mobno = SharedPreferenceUtils.get_val("login_mobno", ctx);
        String contact2 = SharedPreferenceUtils.get_val("contact2", ctx);
        if (contact2 == null || contact2.isEmpty()) {
            contact2 = "NA";
        }
        if (login_mobno == null || login_mobno.isEmpty()) {
            login_mobno = "NA";
        }
        if (login_mobno == null || login_mobno.isEmpty()) {
            login_mobno = "NA";
        }

        // Placeholders "-1", "0" and "NA" are written into any empty location or profile field, so
        // those request values are never blank.
        if (kFoneGLB.areaid == null || kFoneGLB.areaid.isEmpty()) {
            kFoneGLB.areaid = "-1";
        }
        if (roamingareaid == null || roamingareaid.isEmpty()) {
            roamingareaid = "-1";
        }
        if (cityid == null || cityid.isEmpty()) {
            cityid = "-1";
        }
        if (talukid == null || talukid.isEmpty()) {
            talukid = "-1";
        }
        if (distid == null || distid.isEmpty()) {
            distid = "-1";
        }
        if (stateid == null || stateid.isEmpty()) {
            stateid = "-1";
        }
        if (countrid == null || countrid.isEmpty()) {
            countrid = "-1";
        }
        if (llong == null || llong.isEmpty()) {
            llong = "0";
        }
        if (llat == null || llat.isEmpty()) {
            llat = "0";
        }
        if (gender == null || gender.isEmpty()) {
            gender = "NA";
        }
        if (religion == null || religion.isEmpty()) {
            religion = "NA";
        }
        if (profession == null || profession.isEmpty()) {
            profession = "NA";
        }
        if (ptype_cur == null || ptype_cur.isEmpty()) {
            ptype_cur = "-1";
        }

        kFoneGLB.logo_mode = SharedPreferenceUtils.get_val("logo_mode", ctx);
        System.out.println("kFoneGLB.logo_mode:::" + kFoneGLB.logo_mode);
        // logo_mode "1" enables logos and "2" also means logo-only. get_logo is reset to 0 after
        // the mode-2 branch and set again from only_logo, so it ends as 1 only for mode 2.
        if (kFoneGLB.logo_mode == null || kFoneGLB.logo_mode.isEmpty() || kFoneGLB.logo_mode.equalsIgnoreCase("NA")) {
            kFoneGLB.logo_mode = "0";
        }
        kFoneGLB.is_logo = false;
        kFoneGLB.only_logo = false;
        if (kFoneGLB.logo_mode.equalsIgnoreCase("1")) {
            kFoneGLB.is_logo = true;
        }
        if (kFoneGLB.logo_mode.equalsIgnoreCase("2")) {
            kFoneGLB.is_logo = true;
            kFoneGLB.only_logo = true;
            kFoneGLB.get_logo = 1;
        }
        kFoneGLB.get_logo = 0;
        if (kFoneGLB.only_logo) {
            kFoneGLB.get_logo = 1;
        }
        System.out.println("kFoneGLB.only_logo:" + kFoneGLB.only_logo + " kFoneGLB.logo_mode:" + kFoneGLB.logo_mode + " kFoneGLB.get_logo:" + kFoneGLB.get_logo + " kFoneGLB.is_logo:" + kFoneGLB.is_logo);
        int totaldispsecs = 0;
        int spent_totaldispsecs = 0;
        // A stored totaldispsecs other than empty or "NA" must be an integer, or parseInt throws.
        String t = SharedPreferenceUtils.get_val("totaldispsecs", ctx);
        if (t != null && !t.isEmpty() && !t.equalsIgnoreCase("NA")) {
            totaldispsecs = Integer.parseInt(t);
        }
        String rConfig = kFoneGLB.routerConfig;
        if (kFoneGLB.crafted_router_config != null && !kFoneGLB.crafted_router_config.isEmpty() && !kFoneGLB.crafted_router_config.equalsIgnoreCase("NA")) {
            rConfig = kFoneGLB.crafted_router_config;
        }

        System.out.println("bannedListStr === >>" + kFoneGLB.bannedListStr);
        System.out.println("kFoneGLB.get_logo===" + kFoneGLB.get_logo);

        kFoneGLB.jsonObject = new JSONObject();

        String My_Local_IP = SharedPreferenceUtils.get_val("MYIP", ctx);
        try {
            System.out.println("rConfig::" + rConfig);
            // JSONObject.put replaces an existing key, so the later gender and profession entries
            // win: profession is sent as the stored user_profession value, not the field.
            kFoneGLB.jsonObject.put("uid", kFoneGLB.usrid);
            kFoneGLB.jsonObject.put("ptype_cur", ptype_cur);
            kFoneGLB.jsonObject.put("profession", profession);
            kFoneGLB.jsonObject.put("religion", religion);
            kFoneGLB.jsonObject.put("gender", gender);
            kFoneGLB.jsonObject.put("llong", llong);
            kFoneGLB.jsonObject.put("llat", llat);
            kFoneGLB.jsonObject.put("roamingareaid", roamingareaid);
            kFoneGLB.jsonObject.put("areaid", kFoneGLB.areaid);
            kFoneGLB.jsonObject.put("cityid", cityid);
            kFoneGLB.jsonObject.put("talukid", talukid);
            kFoneGLB.jsonObject.put("distid", distid);
            kFoneGLB.jsonObject.put("stateid", stateid);
            kFoneGLB.jsonObject.put("countrid", countrid);
            kFoneGLB.jsonObject.put("round_type", round_type);
            kFoneGLB.jsonObject.put("age", age);
            kFoneGLB.jsonObject.put("gender", gender);
            kFoneGLB.jsonObject.put("profession", user_profession);
            kFoneGLB.jsonObject.put("myownnum", login_mobno);
            kFoneGLB.jsonObject.put("myownnum2", contact2);
            kFoneGLB.jsonObject.put("routerKey", rkey);
            // bannedListStr is "0" followed by "-pfid" for each banned ad, as built in
            // PlaytimedAdv.
            kFoneGLB.jsonObject.put("banned", kFoneGLB.bannedListStr);
            kFoneGLB.jsonObject.put("routerConfig", rConfig);
            kFoneGLB.jsonObject.put("appVersion", kFoneGLB.AppVersion);
            kFoneGLB.jsonObject.put("VENDONLY", VENDONLY);
            kFoneGLB.jsonObject.put("localip", My_Local_IP);
            kFoneGLB.jsonObject.put("MODEL", "DOPANETPC");
            kFoneGLB.jsonObject.put("is_logo", kFoneGLB.get_logo);
            kFoneGLB.jsonObject.put("connecting_hit", connecting_hit);
            kFoneGLB.jsonObject.put("demo_fltr", " and demo = 0 ");
            bad_network = 0;

            String tlvStr = kFoneGLB.jsonObject.toString();
            System.out.println("tlvStr=========>" + tlvStr);

            // After this call the code reads the outcome from postWrap.error_code and
            // postWrap.rcv_buff; codes 101, 8 and 2 get special handling below.
            postWrap.get_generic_hook(tlvStr, 20);

            System.out.println("MakeCall RCV BUFF================>>>>" + postWrap.rcv_buff);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        System.out.println("MakeCall reply_buff=" + postWrap.rcv_buff);

        bad_network = 0;
        // Code 101: any open socket is closed and the heartbeat rescheduled after 1 s; the reply
        // is then skipped and the call ends with NoNet.
        if ((postWrap.error_code == 101)) {
            if (kFoneGLB.connectedSocket != null) {
                try {
                    kFoneGLB.connectedSocket.close();
                    kFoneGLB.async_started = false;
                    kFoneGLB.connectedSocket = null;
                    kFoneGLB.hbeatmillis = 1 * 1000;

                    System.out.println("RECONNECT HBEAT");
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
            bad_network = 1;
        }

        if (postWrap.error_code == 8) {
            return "StopService";
        }

        if (postWrap.error_code == 2) {

            return rtNull;
        }

        kFoneGLB.fancy_id = "-1";
        kFoneGLB.fancy_url = "-1";

        kFoneGLB.asyncstatus = "ADV_PULLED";

        if (postWrap.error_code != 101 && postWrap.rcv_buff != null && !postWrap.rcv_buff.isEmpty()) {

            if ((!postWrap.rcv_buff.isEmpty())) {

                System.out.println("rcv_buff:" + postWrap.rcv_buff);

                bad_network = 0;
                try {
                    kFoneGLB.jsonObject = new JSONObject(postWrap.rcv_buff);
                } catch (JSONException e) {
                    bad_network = 1;
                    e.printStackTrace();
                    return "NoNet";
                }

                System.out.println("jsonObject == " + kFoneGLB.jsonObject.toString());
                if (!(kFoneGLB.jsonObject == null)) {
                    // getString throws on any missing key, so the reply must carry every key read
                    // in this block; one absent key makes the whole pull NoNet and resets
                    // dont_loop_around. Only the keys checked with has() are optional.
                    try {
                        String ptype_jstr = kFoneGLB.jsonObject.getString("ptype");
                        String callee_id_jstr = kFoneGLB.jsonObject.getString("callee_id_lst");
                        String link_jstr = kFoneGLB.jsonObject.getString("link");
                        String description_jstr = kFoneGLB.jsonObject.getString("description_lst");
                        String profile_id_jstr = kFoneGLB.jsonObject.getString("profile_id_lst");
                        String adv_jstr = kFoneGLB.jsonObject.getString("adv_lst");
                        String dur_jstr = kFoneGLB.jsonObject.getString("dur");
                        String usrid_jstr = kFoneGLB.jsonObject.getString("usrid");
                        String setepoch_jstr = kFoneGLB.jsonObject.getString("setepoch");
                        String ering_jstr = kFoneGLB.jsonObject.getString("ering_lst");
                        String callid_jstr = kFoneGLB.jsonObject.getString("callid");
                        String img_jstr = kFoneGLB.jsonObject.getString("img_lnk");
                        String brand_jstr = kFoneGLB.jsonObject.getString("brand");
                        String ustatus_jstr = kFoneGLB.jsonObject.getString("ustatus");
                        String vendid_jstr = kFoneGLB.jsonObject.getString("vendid");
                        String branding_jstr = kFoneGLB.jsonObject.getString("branding");
                        String act_ptype_jstr = kFoneGLB.jsonObject.getString("act_ptype");
                        String act_uname_jstr = kFoneGLB.jsonObject.getString("uname");
                        String gunit_id_jstr = kFoneGLB.jsonObject.getString("gunit_id");

                        kFoneGLB.jsonObject.getString("profession");
                        kFoneGLB.jsonObject.getString("gender");
                        kFoneGLB.jsonObject.getString("dob");
                        gifDur = kFoneGLB.jsonObject.getString("gifdur");
                        gPlay_dur = kFoneGLB.jsonObject.getString("gplay_dur");
                        String g_fb_id_jstr = kFoneGLB.jsonObject.getString("g_fb_id");
                        String offeres_jstr = kFoneGLB.jsonObject.getString("offeres");
                        String locale_jstr = kFoneGLB.jsonObject.getString("locale");
                        String slat = kFoneGLB.jsonObject.getString("slat");
                        String slng = kFoneGLB.jsonObject.getString("slong");

                        if (kFoneGLB.jsonObject.has("is_logo")) {
                            kFoneGLB.is_logo_glb = kFoneGLB.jsonObject.getString("is_logo");
                        }

                        if (kFoneGLB.jsonObject.has("szmode")) {
                            kFoneGLB.szmode = kFoneGLB.jsonObject.getString("szmode");

                        }

                        if (kFoneGLB.jsonObject.has("vta")) {
                            Object vtaObj = kFoneGLB.jsonObject.get("vta");
                            String vta = vtaObj.toString();
                            if (vta != null && !vta.equalsIgnoreCase("NA") && !vta.isEmpty()) {
                                kFoneGLB.vta = vta;
                            }

                        }
                        if (kFoneGLB.jsonObject.has("mute")) {
                            kFoneGLB.isMute = kFoneGLB.jsonObject.getString("mute");
                        }
                        kFoneGLB.sz = 0;
                        String strmax_hits = "0";
                        kFoneGLB.callno = "";
                        if (kFoneGLB.jsonObject.has("call")) {
                            kFoneGLB.callno = kFoneGLB.jsonObject.getString("call");
                        }

                        if (kFoneGLB.jsonObject.has("sz")) {
                            String sz = kFoneGLB.jsonObject.getString("sz");
                            if (sz != null && !sz.isEmpty() && !sz.equalsIgnoreCase("NA")) {
                                // sz must be an integer; it is the expected media size that
                                // pullHttpFile and download_file compare against.
                                kFoneGLB.sz = Integer.parseInt(sz);
                            }

                        }
                        if (kFoneGLB.jsonObject.has("max_hits")) {
                            Object maxHitsObj = kFoneGLB.jsonObject.get("max_hits");
                            strmax_hits = maxHitsObj.toString();
                            // max_hits may arrive as a number or a string, since toString handles
                            // both, but it must be integral: a non-numeric value throws
                            // NumberFormatException out of this method.
                            kFoneGLB.max_hits = Integer.parseInt(strmax_hits);
                        }

                        System.out.println("kFoneGLB.max_hits == " + kFoneGLB.max_hits + " Pfid ==" + profile_id_jstr);

                        if (slat != null && !slat.isEmpty()) {
                            SharedPreferenceUtils.save_val("snlat", slat, ctx);
                        }
                        if (slng != null && !slng.isEmpty()) {
                            SharedPreferenceUtils.save_val("snlng", slng, ctx);
                        }
                        if (locale_jstr != null && !locale_jstr.isEmpty()) {
                            locale = locale_jstr;
                        }
                        if (offeres_jstr != null) {
                            offeres = offeres_jstr;
                        }

                        System.out.println("Sp_g_fb_id::::" + g_fb_id_jstr);
                        // enabled_ads_type: g_fb_id "NA" gives 2; a gunit_id "NA" then turns 2
                        // into -1 or otherwise gives 1; gPlay_dur "-1" gives -1. Real values are
                        // stored for later rounds.
                        if (g_fb_id_jstr != null && !g_fb_id_jstr.isEmpty()) {
                            if (g_fb_id_jstr.equalsIgnoreCase("NA")) {
                                enabled_ads_type = 2;
                            } else {
                                SharedPreferenceUtils.save_val("g_fb_id", g_fb_id_jstr, ctx);
                            }
                        }
                        if (gifDur != null && !gifDur.isEmpty()) {
                            SharedPreferenceUtils.save_val("gifDur", gifDur, ctx);
                        }
                        System.out.println("outgoing gifDur==" + gifDur + " gPlay_dur==" + gPlay_dur);

                        if (gunit_id_jstr != null && !gunit_id_jstr.isEmpty()) {
                            if (enabled_ads_type == 2 && gunit_id_jstr.equalsIgnoreCase("NA")) {
                                enabled_ads_type = -1;
                            } else if (gunit_id_jstr.equalsIgnoreCase("NA")) {
                                enabled_ads_type = 1;
                            }
                            System.out.println("gunit_id::::" + gunit_id_jstr);

                            SharedPreferenceUtils.save_val("gunit_id", gunit_id_jstr, ctx);
                        }
                        String gunit_gtype = kFoneGLB.jsonObject.getString("gunit_gtype");
                        System.out.println("AdType::" + gunit_gtype);
                        if (gunit_gtype != null && !gunit_gtype.isEmpty()) {
                            SharedPreferenceUtils.save_val("gunit_gtype", gunit_gtype, ctx);
                        }

                        if (act_uname_jstr != null && !act_uname_jstr.isEmpty()) {

                        }
                        if (act_ptype_jstr != null && !act_ptype_jstr.isEmpty()) {

                        }

                        if (gPlay_dur != null && !gPlay_dur.isEmpty()) {
                            if (gPlay_dur.equalsIgnoreCase("-1")) {
                                enabled_ads_type = -1;
                            } else {
                                SharedPreferenceUtils.save_val("gPlay_dur", gPlay_dur, ctx);
                            }
                        }

                        // Only the first entry of each comma list is used where a single value is
                        // needed. Example: ptype "2,1" gives pt "2", which also sets open_pulled
                        // to 1.
                        if (ptype_jstr != null && !ptype_jstr.isEmpty()) {
                            ptype = Arrays.asList(ptype_jstr.split(","));
                            pt = ptype.get(0).toString();

                            int ptype_val = -1;
                            if (pt != null && !pt.equalsIgnoreCase("NA")) {
                                // pt must be numeric unless it is "NA".
                                ptype_val = Integer.parseInt(pt);
                            }
                            if (ptype_val == 2) {
                                open_pulled = 1;

                            }
                            if (pt == null || pt.equalsIgnoreCase("NA") || pt.isEmpty()) {
                                System.out.println("No Open Profile Stop Looping Around");
                                SharedPreferenceUtils.save_val("dont_loop_around", "0", ctx);
                            }

                            System.out.println("ptype=" + ptype);
                        }

                        if (callee_id_jstr != null && !callee_id_jstr.isEmpty()) {
                            callee_id_lst = Arrays.asList(callee_id_jstr.split(","));
                            usrid = callee_id_lst;
                            System.out.println("usrid==" + usrid);
                        }

                        if (link_jstr != null && !link_jstr.isEmpty()) {
                            link = Arrays.asList(link_jstr.split(","));
                        }

                        if (description_jstr != null && !description_jstr.isEmpty()) {
                            description_lst = Arrays.asList(description_jstr.split(","));
                            description = description_lst.get(0).toString();
                            System.out.println("{{description==" + description);
                        }

                        // A first profile id of "-1" ends the call with NoData before the media
                        // fields are read.
                        if (profile_id_jstr != null && !profile_id_jstr.isEmpty()) {
                            profile_id_lst = Arrays.asList(profile_id_jstr.split(","));
                            pfid = profile_id_lst.get(0).toString();
                            System.out.println("PROFILE ID:" + pfid);
                            if (pfid.equalsIgnoreCase("-1")) {
                                return rtNull;
                            }
                        }
                        if (adv_jstr != null && !adv_jstr.isEmpty()) {
                            List tmp = Arrays.asList(adv_jstr.split(","));
                            adv_Link = tmp.get(0).toString();
                            SharedPreferenceUtils.save_val("adv_Link", adv_Link, ctx);
                            System.out.println("adv_Link=[" + adv_Link + "]");
                        }

                        if (dur_jstr != null && !dur_jstr.isEmpty()) {
                            dur = Arrays.asList(dur_jstr.split(","));
                        }

                        if (usrid_jstr != null && !usrid_jstr.isEmpty()) {
                            System.out.println("USER ID=" + usrid_jstr);
                        }

                        if (setepoch_jstr != null && !setepoch_jstr.isEmpty()) {
                            setepoch = Arrays.asList(setepoch_jstr.split(","));
                        }

                        if (ering_jstr != null && !ering_jstr.isEmpty()) {
                            ering_lst = Arrays.asList(ering_jstr.split(","));
                        }

                        if (callid_jstr != null && !callid_jstr.isEmpty()) {
                            callid_lst = Arrays.asList(callid_jstr.split(","));
                        }

                        if (img_jstr != null && !img_jstr.isEmpty()) {
                            List tmp = Arrays.asList(img_jstr.split(","));
                            kFoneGLB.fancy_url = kFoneGLB.img_lnk = tmp.get(0).toString();
                        }
                        System.out.println("PIP brand_jstr:" + brand_jstr + " gifDur:" + gifDur + " fancy_url:" + kFoneGLB.fancy_url);
                        if (brand_jstr != null && !brand_jstr.isEmpty()) {
                            List tmp = Arrays.asList(brand_jstr.split(","));
                            kFoneGLB.brand_name = tmp.get(0).toString();
                            System.out.println("brand_name==" + kFoneGLB.brand_name);
                            SharedPreferenceUtils.save_val("brandName", kFoneGLB.brand_name, ctx);
                        }

                        if (ustatus_jstr != null && !ustatus_jstr.isEmpty()) {
                            List tmp = Arrays.asList(ustatus_jstr.split(","));
                            kFoneGLB.callee_status = tmp.get(0).toString();
                            System.out.println("callee_status==" + kFoneGLB.callee_status);
                        }
                        vendid = "-1";
                        if (vendid_jstr != null && !vendid_jstr.isEmpty()) {
                            vendid = vendid_jstr;
                            System.out.println("vendid==" + vendid);
                        }
                        branding = "0";
                        if (branding_jstr != null && !branding_jstr.isEmpty()) {
                            branding = branding_jstr;
                            System.out.println("branding==" + branding);
                        }

                    } catch (JSONException e) {
                        SharedPreferenceUtils.save_val("dont_loop_around", "0", ctx);
                        bad_network = 1;
                        e.printStackTrace();
                        return "NoNet";
                    }
                }

            }
            System.out.println("pfid------>>>>>" + pfid);

            // No real profile id (empty, "0", "-1" or "NA") switches to the fallback, google_ads
            // 1; otherwise the id becomes fancy_id, which download_fancy caches under.
            if (pfid != null && (pfid.isEmpty() || pfid.equalsIgnoreCase("0") || pfid.equalsIgnoreCase("-1") || pfid.equalsIgnoreCase("NA"))) {
                System.out.println("Google Ads");
                google_ads = 1;
            } else {
                kFoneGLB.fancy_id = pfid;
            }

            // Success needs a non-empty first link and a pt that is neither empty nor "NA"; pt "2"
            // also sets adv_close_ex to 1 and adv_play.
            if (link != null) {
                links = link.get(0).toString();
                System.out.println("links==>>>" + links);

                if (links != null && !links.isEmpty()) {
                    if (pt != null && !pt.isEmpty() && !pt.equalsIgnoreCase("NA")) {
                        if (pt != null && !pt.isEmpty() && pt.equalsIgnoreCase("2")) {
                            adv_close_ex = 1;
                            adv_play = true;
                        } else {
                            adv_close_ex = 0;
                        }
                        return "Success";
                    }
                    return "NoNet";

                } else {
                    return "NoNet";
                }
            } else {
                System.out.println("LINK=" + link);
            }
        } else {
            SharedPreferenceUtils.save_val("dont_loop_around", "0", ctx);
            bad_network = 1;
            return "NoNet";
        }

        /* Silent Ads Enable */
        System.out.println("SILENT: No Data Found");
        // Reached only when the reply carried no link list; silent mode and the fallback are
        // switched on.
        enable_silent_ads = true;
        google_ads = 1;

        return "NoNet";
    }
    /**
     * One ad round. User id "-100" means no login yet, so login_call runs instead of an ad pull.
     * Otherwise pfid is set to "NA" first, so populateMap runs only when AsyncMakeCall's reply
     * named a profile.
     */
    void make_call() {
        String retval = "";
        pfid = "NA";
        System.out.println("kFoneGLB.usrid==" + kFoneGLB.usrid);
        if (kFoneGLB.usrid.equalsIgnoreCase("-100")) {
            System.out.println("I am in login mode");
            login_call();
            System.out.println("close_con == " + close_con);

        } else {
            System.out.println("I am in make call mode");
            retval = AsyncMakeCall();
            onPostExecute(retval);
            if (pfid.equalsIgnoreCase("NA")) {
                return;
            }

            /* pfid is set Now */
            populateMap();
        }
    }

    /**
     * Post-processing for an AsyncMakeCall result. It marks the call finished, reacts to NoData,
     * StopService and LoggedOut, maps other failures, and for a Success with a profile type
     * resolves the ad image through download_fancy. In fallback mode (google_ads 1) any result
     * becomes Success, with ptype defaulted to a single "2".
     */
    protected void onPostExecute(String result) {

        kFoneGLB.makecallfinished = true;
        kFoneGLB.async_started = false;
        // NoData sets the faceBookAds flag and a minimum visibility of 25000 and stops here.
        if (result.equalsIgnoreCase("NoData")) {
            kFoneGLB.faceBookAds = true;
            kFoneGLB.minimum_visibility = 25000;
            return;
        }

        if (result.equalsIgnoreCase("closeads") || result.equalsIgnoreCase("StopService")) {
            return;
        }

        if (result.equalsIgnoreCase("LoggedOut")) {
            kFoneGLB.LogMeOut(ctx);
            return;
        }

        if (ptype != null) {
            if (ptype.get(0).equals("2")) {
                dont_close = 0;
            }
        }
        if (ptype == null) {
            dont_close = 0;
        }

        String myprof = SharedPreferenceUtils.get_val("ptype_cur", ctx);
        if (myprof != null && !myprof.isEmpty() && !myprof.equalsIgnoreCase("NA")) {
            // A stored ptype_cur other than empty or "NA" must be numeric.
            ptype_cur_org = Integer.parseInt(myprof);
        } else {
            ptype_cur_org = -1;
        }

        if (result_ex[0] != null) {
            System.out.println("result_ex[0]-->" + result_ex[0]);
            if (result_ex.length >= 1 && result_ex[0].equalsIgnoreCase("Error") == true) {
                System.out.println("On Cancell ...");
                enable_silent_ads = true;
                result = "NoNet";

            }
        }

        offlineMode = 0;
        SharedPreferenceUtils.save_val("offlineMode", offlineMode + "", ctx);
        if (!result.equalsIgnoreCase("Success")) {
            nopoints = true;
        } else {
            nopoints = false;
        }

        enable_silent_ads = true;

        boolean ogRes = result.equalsIgnoreCase("NoNet") || result.equalsIgnoreCase("NoCache");
        System.out.println("ogRes =" + ogRes + " OnGoing RESULT=" + result + " google_ads=" + google_ads);
        if (ogRes == true) {

            dont_close = 0;
        }
        if ((ogRes) && (google_ads == 0)) {

        }

        // Fallback mode replaces a null ptype with the one-item list "2" so the Success branch
        // below reaches download_fancy.
        if (google_ads == 1) {

            System.out.println("GOOGLE ADS .. 1");
            if (ptype == null) {
                ptype = new ArrayList<>();
                ptype.clear();
                ptype.add("2");
            }
            result = "Success";

        }
        String pt_ex = "-1";
        if (ptype != null && ptype.size() > 0) {
            pt_ex = ptype.get(0).toString();
        }
        System.out.println("ptype=" + ptype + " 2.OnGoing RESULT=" + result + " nopoints=" + nopoints + " google_ads=" + google_ads + " enable_silent_ads=" + enable_silent_ads);
        if (!result.equalsIgnoreCase("NoNet") && !result.equalsIgnoreCase("NoCache")
                && !result.equalsIgnoreCase("Error")) {

            if (result.equalsIgnoreCase("Success")) {
                // With a Success and no ptype, a stored dont_loop_around of "1" sets bypass.
                if (ptype == null) {
                    String dont_loop_around_str = SharedPreferenceUtils.get_val("dont_loop_around", ctx);
                    if (dont_loop_around_str != null && dont_loop_around_str.equalsIgnoreCase("1")) {
                        kFoneGLB.bypass = 1;
                    }
                } else {
                    String pt = ptype.get(0).toString();
                    System.out.println("pt==>>" + pt + " kFoneGLB.img_lnk:" + kFoneGLB.img_lnk);

                    download_fancy();
                }
            } else {
                System.out.println("callstat-->");
            }
        }
    }

    /**
     * Resolves kFoneGLB.fancy_local_path for the current ad. Without addCaching the remote
     * fancy_url is used as it is; with it, an empty url or id leaves "NA", otherwise pullHttpFile
     * returns the cached or downloaded path, or "" on failure, which populateMap treats as a
     * corrupted ad.
     */
    private void download_fancy() {
        kFoneGLB.fancy_local_path = "NA";

        if ((kFoneGLB.addCaching == false)) {
            kFoneGLB.fancy_local_path = kFoneGLB.fancy_url;
            return;
        }
        if (kFoneGLB.fancy_url.isEmpty() || kFoneGLB.fancy_id.isEmpty()) {
            return;
        }

        new AdvCache(ctx);
        System.out.println("fancy_url, fancy_id " + kFoneGLB.fancy_url + " , " + kFoneGLB.fancy_id);
        // The check_if_exists result only decides which log line follows; both paths call
        // pullHttpFile, which does its own cache check.
        String retVal = AdvCache.check_if_exists("/.DP/imgs/", kFoneGLB.fancy_id, kFoneGLB.fancy_url);
        System.out.println("retVal:" + retVal);
        if (retVal.equalsIgnoreCase("ERROR")) {
            kFoneGLB.fancy_local_path = pullHttpFile("/.DP/imgs/", kFoneGLB.fancy_url, kFoneGLB.fancy_id, ctx);
            System.out.println("fancy_local_path==>" + kFoneGLB.fancy_local_path);
            return;
        }

        kFoneGLB.fancy_local_path = pullHttpFile("/.DP/imgs/", kFoneGLB.fancy_url, kFoneGLB.fancy_id, ctx);
        System.out.println("fancy_local_path:" + kFoneGLB.fancy_local_path);

    }
    /**
     * Returns a local path for link under the external base plus basedir, downloading only when no
     * matching file exists. The name is the URL's last path segment, or id plus the text after the
     * last dot when the URL has no '/'. A cached file whose length differs from a non-zero
     * kFoneGLB.sz is deleted and fetched again. Returns "" when storage is missing or the download
     * fails, and "NA" when enable_local_caching is set. Example: a link ending in /media/clip.mp4
     * is saved as the base path plus /.DP/imgs/clip.mp4.
     */
    public String pullHttpFile(String basedir, String link, String id, Context ctx) {
        if (kFoneGLB.enable_local_caching == true) {
            return "NA";
        }

        URL myUrl = null;
        InputStream inputStream = null;
        FileOutputStream fileOS = null;
        File externalStorageState = null;
        String baseDir = "", fname = "", file = "";
        File f = null;

        int apache = 0;
        String myImageAddress = link;

        externalStorageState = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        externalStorageState = SharedPreferenceUtils.getexternalbase(ctx);
        if (externalStorageState == null) {
            System.out.println("FATAL External Storage");
            return "";
        }
        baseDir = externalStorageState.getAbsolutePath() + basedir;
        String mime = "";
        // mime is the text after the last '.', used only for the id-based fallback name.
        String[] split_ex = link.split("\\.");
        if (split_ex.length > 0) {
            mime = split_ex[split_ex.length - 1];
        }
        String fileEle = "";
        String[] split = link.split("\\/");
        if (split != null && split.length > 1) {
            fileEle = split[split.length - 1];
        }

        if (!fileEle.isEmpty()) {
            fname = baseDir + fileEle;

        } else {
            fname = baseDir + id + "." + mime;
        }

        f = new File(baseDir);
        // mkdirs runs on every call; an existing directory is left as it is.
        f.mkdirs();

        f = new File(fname);

        System.out.println(" pfid:" + pfid + " Size:" + kFoneGLB.sz + " On Disk:" + f.length());
        if (f.exists()) {
            if (kFoneGLB.sz != 0 && kFoneGLB.sz != f.length()) {
                /* Mismatched size delete it */
                DopaDeleteFile(fname);
                f = new File(fname);
            }
        }

        System.out.println("--->>> [[fname]]=" + fname + " " + myImageAddress);
        if (f.exists() == true) {
            System.out.println("PULLING FROM RT CACHE " + fname);
            return fname;
        }

        System.out.println("PULLING FROM N/W");
        // stopAsyncs and resumeAsyncs bracket the download so PlaytimedAdv does not start another
        // pull meanwhile: hbeatstarted is 1 during the download and 2 after.
        stopAsyncs();
        if (apache == 0) {
            int ret = download_file(fname, myImageAddress);
            // A failed download leaves no file behind and the caller gets "".
            if (ret != 0) {
                if (f.exists() == true) {
                    f.delete();
                }
                fname = "";
            }
            resumeAsyncs();
            return fname;
        }
        try {
            myUrl = new URL(myImageAddress);
            file = myUrl.getFile();
            inputStream = (InputStream) myUrl.getContent();
            long copy = -1;
            fileOS = null;
            try {

                System.out.println("PULLING FROM RT NW " + fname);
                fileOS = new FileOutputStream(fname);
                copy = IOUtils.copy(inputStream, fileOS);
                InputStream inputStreamex = new FileInputStream(fname);

                try {
                    inputStreamex.close();
                    fileOS.close();
                    System.out.println("PULLED FROM RT NW " + fname);
                    resumeAsyncs();
                    return fname;
                } catch (FileNotFoundException ex) {
                    ex.printStackTrace();
                }

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
            System.out.println("Media Error");
        }
        resumeAsyncs();
        return "";
    }

    /**
     * Deletes a file by path and clears kFoneGLB.partial_file; empty or "NA" paths are ignored.
     */
    private void DopaDeleteFile(String partial_file) {
        File f;
        if (partial_file.isEmpty() || partial_file.equalsIgnoreCase("NA")) {
            return;
        }

        f = new File(partial_file);
        System.out.println("Deleting :" + partial_file);
        if (f.exists()) {
            f.delete();
        }
        kFoneGLB.partial_file = "NA";
    }

    /**
     * Streams FILE_URL into FILE_NAME in 5 KB chunks, recording the path in kFoneGLB.partial_file
     * while it is incomplete. Long downloads keep the gateway link alive: once 20 s have passed
     * since the last heartbeat, up to two heartbeats are sent, with skip_ops set so stopAsyncs and
     * resumeAsyncs leave hbeatstarted alone; if both fail the partial file is deleted and -1
     * returned. Returns 0 on success, -1 on an I/O error or a size mismatch.
     */
    int download_file(String FILE_NAME, String FILE_URL) {

        kFoneGLB.asyncstatus = "ADV_PULLED_CACHE_STARTED";

        kFoneGLB.partial_file = FILE_NAME;

        try (BufferedInputStream in = new BufferedInputStream(new URL(FILE_URL).openStream())) {

            try (FileOutputStream fileOutputStream = new FileOutputStream(FILE_NAME)) {
                int bufCount = 0;
                byte dataBuffer[] = new byte[5120];
                int bytesRead;
                kFoneGLB.ad_file_size = 0;
                long curEpoch = 0;
                long diff = 0;
                while (true) {
                    curEpoch = (System.currentTimeMillis()) / 1000;
                    diff = curEpoch - kFoneGLB.lasthbeat;
                    // Example: with lasthbeat at second 100, every chunk read from second 120 on
                    // runs the keep-alive step.
                    if (diff >= 20) {
                        kFoneGLB.asyncstatus = "ADV_PULLED_CACHE_NET_ALIVE-" + bufCount;
                        System.out.println("Keeping Net Alive");
                        kFoneGLB.isAdvEnabled = doHeartBeat();
                        kFoneGLB.skip_ops = 1;
                        if (!kFoneGLB.isAdvEnabled) {
                            kFoneGLB.isAdvEnabled = doHeartBeat();
                        }
                        kFoneGLB.skip_ops = 0;
                        if (!kFoneGLB.isAdvEnabled) {
                            DopaDeleteFile(kFoneGLB.partial_file);
                            return -1;
                        }
                    }
                    bytesRead = in.read(dataBuffer, 0, dataBuffer.length);
                    kFoneGLB.asyncstatus = "ADV_PULLED_CACHE_" + bufCount;
                    // read returns -1 at end of stream; 0 is treated as the end too.
                    if (bytesRead <= 0) {
                        break;
                    }
                    fileOutputStream.write(dataBuffer, 0, bytesRead);
                    kFoneGLB.ad_file_size += bytesRead;
                    bufCount++;
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
            System.out.println("Corrupted ");
            DopaDeleteFile(kFoneGLB.partial_file);
            return -1;
        }
        kFoneGLB.partial_file = "NA";

        kFoneGLB.asyncstatus = "ADV_PULLED_CACHE_FINISHED";
        String displayBrand = "";
        if (kFoneGLB.glbAdvObj != null) {
            displayBrand = kFoneGLB.glbAdvObj.mBrandName;
        }
        System.out.println("SZ:" + kFoneGLB.sz + " ad_file_size:" + kFoneGLB.ad_file_size + " brand:" + displayBrand);
        // Compares the bytes read with the server-announced sz; the check is skipped when sz is 0
        // or nothing was read. Example: sz 5000 with 4096 bytes read returns -1.
        if (kFoneGLB.sz != 0 && kFoneGLB.ad_file_size != kFoneGLB.sz && kFoneGLB.ad_file_size != 0) {
            System.out.println("Deleting Cache due to improper download.. ");
            DopaDeleteFile(kFoneGLB.partial_file);
            return -1;
        }
        System.out.println("FILE_NAME:" + FILE_NAME);

        return 0;
    }

    /**
     * hbeatstarted 2 is what PlaytimedAdv requires before pulling again; while skip_ops is set
     * (heartbeats inside download_file) the value is left unchanged.
     */
    public static void resumeAsyncs() {
        if (kFoneGLB.skip_ops == 0) {
            kFoneGLB.hbeatstarted = 2;
        }
    }

    /**
     * hbeatstarted 1 keeps PlaytimedAdv's pull condition false until resumeAsyncs runs.
     */
    public static void stopAsyncs() {
        if (kFoneGLB.skip_ops == 0) {
            kFoneGLB.hbeatstarted = 1;
        }
    }

    /**
     * Queues the ad just pulled into kFoneGLB.adMap under its pfid and updates today's hit counts.
     * The map is a LinkedHashMap, so ads are served in the order first queued; a repeated pfid
     * replaces its entry in place with played false. gifDur must be an integer. With max_hits 0
     * nothing is counted; otherwise the pfid's hits rise by one, reaching max_hits adds it once to
     * kFoneGLB.bannedLst, and the day's counts are saved under the "_hits" preference key.
     */
    private void populateMap() {
        if (kFoneGLB.fancy_local_path == null || kFoneGLB.fancy_local_path.isEmpty()) {
            System.out.println("Corrupted Ad");
            return;
        }

        if (kFoneGLB.adMap == null) {
            kFoneGLB.adMap = new LinkedHashMap<String, adObj>();
        }

        adObj obj = new adObj();
        obj.cache_path = kFoneGLB.img_lnk;
        obj.url = adv_Link;
        obj.mBrandName = kFoneGLB.brand_name;
        obj.callNo = kFoneGLB.callno;
        // pfid is static on adObj, so this sets the shared current id, not a field of obj.
        adObj.pfid = pfid;
        obj.ismute = kFoneGLB.isMute;

        System.out.println("obj.cache_path:" + obj.cache_path);
        obj.slat = SharedPreferenceUtils.get_val("snlat", ctx);
        obj.slng = SharedPreferenceUtils.get_val("snlng", ctx);
        obj.play_duration = Long.parseLong(gifDur);
        obj.orig_dur = obj.play_duration;
        obj.vta = kFoneGLB.vta;
        obj.szmode = kFoneGLB.szmode;
        obj.islogo = kFoneGLB.is_logo_glb;
        obj.max_hits = kFoneGLB.max_hits;
        obj.played = false;
        kFoneGLB.adMap.put(pfid, obj);

        System.out.println("MAX_HIT:" + kFoneGLB.max_hits);

        if (obj.max_hits == 0) {
            return;
        }

        HashMap<String, hitObj> stringhitObjHashMap = null;
        String jsonKey = "";
        hitObj hitobj = null;
        Date dt = new Date();
        dtStr = dt.getDate() + "_" + (dt.getMonth() + 1) + "_" + (2000 + dt.getYear());
        System.out.println("dtStr:" + dtStr);
        if (kFoneGLB.adHitMap == null) {
            kFoneGLB.adHitMap = new TreeMap<String, HashMap<String, hitObj>>();
        }
        jsonKey = dtStr + "_hits";
        // The day's counts come from memory first, then from the stored string, and otherwise
        // start empty.
        stringhitObjHashMap = kFoneGLB.adHitMap.get(dtStr);

        if (stringhitObjHashMap == null) {
            stringhitObjHashMap = load_hit_map(jsonKey);
            if (stringhitObjHashMap == null) {
                stringhitObjHashMap = new HashMap<String, hitObj>();
            } else {
                System.out.println("Loaded from SF:" + stringhitObjHashMap);
            }
        }
        System.out.println("jsonKey:" + jsonKey + " stringhitObjHashMap:" + stringhitObjHashMap);

        hitobj = stringhitObjHashMap.get(pfid);
        if (hitobj == null) {
            hitobj = new hitObj();
            hitobj.hits = 0;
            hitobj.dur_played = 0;
        }
        hitobj.hits++;

        System.out.println("pfid:" + pfid + "/hitObj.hits:" + hitobj.hits + " /max_hits:" + obj.max_hits);
        // Example: max_hits 3 with two earlier hits: this third queueing makes hits 3 and bans the
        // pfid, which PlaytimedAdv then lists in bannedListStr for the next request.
        if (hitobj.hits >= obj.max_hits) {
            /* Stop being in Playlist */
            if (obj.max_hits != 0) {
                boolean found = false;
                for (int i = 0; kFoneGLB.bannedLst != null && i < kFoneGLB.bannedLst.size(); i++) {
                    if (kFoneGLB.bannedLst.get(i).toString().equalsIgnoreCase(pfid)) {
                        found = true;
                        break;
                    }
                }
                if (found == false) {
                    kFoneGLB.bannedLst.add(pfid);
                }

            }
        }

        hitobj.dur_played += obj.orig_dur;
        if (kFoneGLB.bannedLst.size() > 0) {
            System.out.println("Banned List :" + kFoneGLB.bannedLst);
        }

        stringhitObjHashMap.put(pfid, hitobj);
        kFoneGLB.adHitMap.put(dtStr, stringhitObjHashMap);
        String hits_json = get_hit_json(stringhitObjHashMap);
        System.out.println("hits_json:" + hits_json);
        if (!hits_json.isEmpty()) {

            SharedPreferenceUtils.save_val(jsonKey, hits_json, ctx);
        }

    }
    /**
     * Parses a stored "pfid=..&hits=..&dur=..&banned=.." string, the format get_hit_json writes,
     * into per-pfid hit objects, and replaces kFoneGLB.bannedLst with the stored banned list.
     * Returns null when nothing is stored, when all three lists are absent, or when their lengths
     * differ, in which case the stored value is also blanked. Example:
     * "pfid=a,b&hits=2,1&dur=20,10" gives a with 2 hits and 20 s, b with 1 hit and 10 s. Hit and
     * duration entries must be numeric.
     */
    private HashMap<String, hitObj> load_hit_map(String sp) {
        String val = null;
        String segLst[] = null;
        String seg;
        String split[] = null;
        List pflst = null;
        List hits_lst = null;
        List dur_lst = null;
        HashMap<String, hitObj> retMap = null;
        List banned_lst = null;

        val = SharedPreferenceUtils.get_val(sp, ctx);
        if (val != null && !val.isEmpty() && !val.equalsIgnoreCase("NA")) {

        } else {
            return null;
        }
        System.out.println("" + sp + "/VAL:" + val);
        split = val.split("&");
        for (int i = 0; split != null && i < split.length; i++) {
            seg = split[i];
            if (seg == null && seg.isEmpty()) {
                continue;
            }

            segLst = seg.split("=");
            // Segments that do not split into exactly one name and one value are skipped.
            if (segLst == null || segLst.length != 2 || (segLst[1] == null && segLst[1].isEmpty())) {
                continue;
            }
            if (segLst[0] == null || segLst[0].isEmpty()) {
                continue;
            }
            if (segLst[0].equalsIgnoreCase("pfid")) {
                pflst = Arrays.asList(segLst[1].split(","));
            }
            if (segLst[0].equalsIgnoreCase("hits")) {
                hits_lst = Arrays.asList(segLst[1].split(","));
            }
            if (segLst[0].equalsIgnoreCase("dur")) {
                dur_lst = Arrays.asList(segLst[1].split(","));
            }
            if (segLst[0].equalsIgnoreCase("banned")) {
                banned_lst = Arrays.asList(segLst[1].split(","));
            }

        }
        if (kFoneGLB.bannedLst == null) {
            kFoneGLB.bannedLst = new ArrayList();
        }
        kFoneGLB.bannedLst.clear();
        for (int i = 0; banned_lst != null && i < banned_lst.size(); i++) {
            kFoneGLB.bannedLst.add(banned_lst.get(i).toString());
        }

        System.out.println("Reloaded bannedLst:" + kFoneGLB.bannedLst);

        if ((pflst == null) && (hits_lst == null) && (dur_lst == null)) {
            return null;
        }

        // The lists pair up by position, so any length mismatch discards the whole day's record.
        if (pflst.size() != hits_lst.size() || pflst.size() != dur_lst.size() || hits_lst.size() != dur_lst.size()) {
            SharedPreferenceUtils.save_val(sp, "", ctx);
            return null;
        }

        String pfid = "";
        String hitcnt = "";
        String durcnt = "";
        retMap = new HashMap<String, hitObj>();
        hitObj obj = null;
        for (int i = 0; i < pflst.size(); i++) {
            pfid = pflst.get(i).toString();
            hitcnt = hits_lst.get(i).toString();
            durcnt = dur_lst.get(i).toString();
            obj = new hitObj();
            if (obj != null) {
                obj.hits = Integer.parseInt(hitcnt);
                obj.dur_played = Long.parseLong(durcnt);
                retMap.put(pfid, obj);
            }

        }
        return retMap;
    }

    /**
     * Serialises one day's hit map into the string load_hit_map reads back, skipping null values
     * and empty, "NA" or "-1" pfids. The three lists grow in the same loop, so position i of each
     * refers to the same pfid; their order follows HashMap iteration. The global banned list is
     * appended as "&banned=..." when non-empty. Returns "" when there is nothing to write.
     */
    private String get_hit_json(HashMap<String, hitObj> mp) {
        String hit_json = "";
        if (mp == null || mp.size() == 0) {
            return "";
        }

        String key = "";
        hitObj value = null;
        String pfid = "";
        String pfid_ret = "";
        String hits_ret = "";
        String ban_ret = "";
        String dur_ret = "";

        for (Map.Entry<String, hitObj> entry : mp.entrySet()) {
            key = entry.getKey();
            value = entry.getValue();

            pfid = key;
            if (value == null || pfid == null || (pfid == null || pfid.isEmpty()) || (pfid.equalsIgnoreCase("NA")) || (pfid.equalsIgnoreCase("-1"))) {
                continue;
            }
            if (pfid_ret.isEmpty()) {
                pfid_ret = pfid;

            } else {
                pfid_ret = pfid_ret + "," + pfid;
            }

            if (hits_ret.isEmpty()) {
                hits_ret = value.hits + "";

            } else {
                hits_ret = hits_ret + "," + value.hits + "";
            }
            if (dur_ret.isEmpty()) {
                dur_ret = value.dur_played + "";

            } else {
                dur_ret = dur_ret + "," + value.dur_played + "";
            }
        }

        if (pfid_ret.isEmpty() || hits_ret.isEmpty() || dur_ret.isEmpty()) {
            return "";
        }

        // Example: entries a with 2 hits and 20 s and b with 1 hit and 10 s give
        // "pfid=a,b&hits=2,1&dur=20,10", plus "&banned=a" if a is banned.
        hit_json = "pfid=" + pfid_ret + "&hits=" + hits_ret + "&dur=" + dur_ret;
        /* So Write out the banned List also */
        for (int i = 0; kFoneGLB.bannedLst != null && i < kFoneGLB.bannedLst.size(); i++) {
            if (ban_ret.isEmpty()) {
                ban_ret = kFoneGLB.bannedLst.get(i).toString();

            } else {
                ban_ret = ban_ret + "," + kFoneGLB.bannedLst.get(i).toString();
            }
        }
        if (!ban_ret.isEmpty()) {
            hit_json += "&banned=" + ban_ret;
        }
        return hit_json;
    }

    /**
     * Starts a new ad pull when fewer than 5 queued seconds remain (an empty queue counts as -1),
     * heartbeats are good, pulls are not stopped and no download runs (hbeatstarted 2).
     * makecallfinished keeps pulls from overlapping: it is cleared before the pull and set again
     * by onPostExecute. A pull runs only when mkcall_diff is 0 or above 300 seconds.
     */
    private void PlaytimedAdv() {
        acquire_lock();
        kFoneGLB.total_seconds = get_total_seconds();
        release_lock();

        System.out.println("makecallfinished:" + kFoneGLB.makecallfinished + " hbeatstarted :" + kFoneGLB.hbeatstarted + " total_seconds:" + kFoneGLB.total_seconds + "/" + kFoneGLB.adMap.size() + " stopPull:" + kFoneGLB.stopPull + " isAdvEnabled:" + kFoneGLB.isAdvEnabled + " kFoneGLB.hbeatstarted:" + kFoneGLB.hbeatstarted);
        getSSIDName();
        if (kFoneGLB.isAdvEnabled && kFoneGLB.stopPull == false && kFoneGLB.hbeatstarted == 2 && (kFoneGLB.total_seconds < 5)) {

            kFoneGLB.asyncstatus = "MAKECALL-ASYNC_STARTED";
            // Example: banned pfids a and b give "0-a-b"; with none the string stays "0".
            kFoneGLB.bannedListStr = "0";
            System.out.println("bannedLst:" + kFoneGLB.bannedLst);
            for (int i = 0; kFoneGLB.bannedLst != null && i < kFoneGLB.bannedLst.size(); i++) {
                kFoneGLB.bannedListStr += "-" + kFoneGLB.bannedLst.get(i).toString();
            }

            if (kFoneGLB.makecallfinished == false) {
                kFoneGLB.asyncstatus = "MAKECALL-UNFINISHED";
                return;

            }
            kFoneGLB.makecallfinished = false;
            System.out.println("CAL::INVOKING MAKECALL ..kFoneGLB.mkcall_diff:" + kFoneGLB.mkcall_diff + " pfid:" + pfid + " kFoneGLB.adMap.size():" + kFoneGLB.adMap.size());
            if (kFoneGLB.mkcall_diff == 0 || ((kFoneGLB.mkcall_diff > 300))) {
                /* No update for 5 minutes force a call */
                kFoneGLB.mkcall_diff = 0;

                try {
                    kFoneGLB.async_started = true;

                    make_call();

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    kFoneGLB.async_started = false;
                    System.out.println("Heartbeat finished - async_started reset to false");
                }

            }
            if (pfid.equalsIgnoreCase("NA") == true) {
                // When the round left pfid at "NA", mkcall_diff becomes the seconds since
                // AsyncMakeCall stamped lasthbeat_adv. Example: a pull begun at second 1000 and
                // checked at 1010 gives 10, which holds back forced pulls until the value is 0 or
                // above 300.
                kFoneGLB.mkcall_diff = (((System.currentTimeMillis()) / 1000) - kFoneGLB.lasthbeat_adv);
                kFoneGLB.makecallfinished = true;
            }

        } else {
            System.out.println("CAL::Skip Adv Async");
        }

    }

 

    /**
     * Picks kFoneGLB.adv_orient, 1 or 2, from the success and failure counters of two ad sources;
     * the success test runs last and overrides the failure test when it matches, and with no match
     * the previous value stays. Example: g_fail 3, f_success 1, g_success 0 gives 1 from the first
     * test, and the second test also gives 1 because f_success 1 exceeds g_success 0.
     */
    private void set_ad_orientation() {
        if (kFoneGLB.g_fail_cnt > kFoneGLB.f_success_cnt) {
            kFoneGLB.adv_orient = 1;
        } else if (kFoneGLB.g_fail_cnt <= kFoneGLB.f_fail_cnt) {
            kFoneGLB.adv_orient = 2;
        }
        if ((kFoneGLB.g_success_cnt != 0) && (kFoneGLB.g_success_cnt >= kFoneGLB.f_success_cnt)) {
            kFoneGLB.adv_orient = 2;
        } else if ((kFoneGLB.f_success_cnt != 0)
                && (kFoneGLB.f_success_cnt > kFoneGLB.g_success_cnt)) {
            kFoneGLB.adv_orient = 1;
        }

    }

    /*
     * Get the nextAds from the Map and return the same with return 1
     *
     */
    private int pullAds() {
        // Picks this one-second tick's ad step. Ads flagged as expired on the last call are
        // removed first. Then, in queue order, the first unplayed ad is marked played, made
        // kFoneGLB.glbAdvObj and 1 returned; otherwise the first played ad with time left, unless
        // the logo is showing (what_playing 1), loses a second, shows the remainder on the
        // player's timer and -1 is returned. Expired ads are flagged into lst. An empty queue
        // returns 2. Example: a new 10 s ad returns 1 once, then -1 for ten ticks counting 9 down
        // to 0, then it is flagged and dropped.
        long fbdiff = 0, gdiff = 0;
        String key = "";
        int retVal = -1;
        if ((kFoneGLB.adMap == null) || (kFoneGLB.adMap.size() == 0)) {
            retVal =  2;
            return retVal;
        }

        /* Lets Remove the "Removed " Ads Flagged */
        if (lst == null) {
            lst = new ArrayList();
        }

        for (int i = 0; lst != null && i < lst.size(); i++) {
            key = lst.get(i).toString();
            if (kFoneGLB.adMap != null) {
                // Removal happens here, before the entry loop, because removing during entrySet
                // iteration would throw ConcurrentModificationException.
                kFoneGLB.adMap.remove(key);
            }
        }
        System.out.println("adMap:" + kFoneGLB.adMap);
        kFoneGLB.glbAdvObj = null;
        lst.clear();
        adObj value = null;
        for (Map.Entry<String, adObj> entry : kFoneGLB.adMap.entrySet()) {
            key = entry.getKey();
            value = entry.getValue();

            kFoneGLB.glbAdvObj = null;

            if (!value.played) {
                retVal = 1;
                adObj.pfid = key;
                value.played = true;
                // put on an existing key keeps its LinkedHashMap position and is not a structural
                // change, so it does not disturb the iteration.
                kFoneGLB.adMap.put(key, value);
                kFoneGLB.glbAdvObj = value;
                return retVal;
            }

            if ((value.play_duration > 0) && (value.played) && (kFoneGLB.what_playing != 1)) {

                value.play_duration -= 1;
                kFoneGLB.current_pfid_play_duration = value.play_duration;
                kFoneGLB.remaining_adv_dur = value.play_duration;

                VideoPlayerSwingWidget_EXP.timer.setText(kFoneGLB.remaining_adv_dur + "");

                kFoneGLB.total_play += 1;
                adObj.pfid = key;
                kFoneGLB.adMap.put(key, value);
                kFoneGLB.glbAdvObj = value;
                retVal = -1;
                return retVal;
            }

            if ((value.play_duration <= 0) && (value.played)) {
                System.out.println("RM key:" + key + " play_duration:" + value.play_duration);
                // Expired ads are only flagged here; the map must not shrink while it is being
                // iterated.
                value.removed = true;
                adObj.pfid = key;
                lst.add(adObj.pfid);
                kFoneGLB.adMap.put(key, value);

            }
        }

        retVal = -1;
        return retVal;
    }
  
    /**
     * Chooses how to show urlStr: empty shows nothing (type 0); an http or https URL ending in
     * gif, jpg, jpeg or png, in any case, is shown as an image (1); any other extension plays as
     * video (2) with the volume control; other text except "NA" is shown as text (3). For URLs the
     * ad's link, brand, location, logo, size mode and call number are first copied into the static
     * fields, and a VTA hit fires when the ad has one. kFoneGLB.glbAdvObj must be set whenever
     * urlStr is a valid URL.
     */
    public void setVideoView( String urlStr) {

        kFoneGLB.showVolume = false;

        videoUrl = urlStr;
        String[] split = videoUrl.split("\\.");
        String extension = "";
        int contentType = -1;
        System.out.println("videoUrl===11  " + videoUrl);
        if (videoUrl.isEmpty()) {
            contentType = 0;
        }else {
            System.out.println("videoUrl===12  " + videoUrl);
            // Validate URL format
            if (isValidUrl(videoUrl)) {
                extension = split[split.length - 1];

                AdvUrl = kFoneGLB.glbAdvObj.url;
                brandName = kFoneGLB.glbAdvObj.mBrandName;
                slat = kFoneGLB.glbAdvObj.slat;
                slong = kFoneGLB.glbAdvObj.slng;
                islogo = kFoneGLB.glbAdvObj.islogo;
                szmode = kFoneGLB.glbAdvObj.szmode;
                mobile = kFoneGLB.glbAdvObj.callNo;
                System.out.println("videoUrl===" + videoUrl);

                // Example: a URL ending in clip.MP4 gives the extension "MP4", which is not an
                // image type, so it plays as video.
                if (split.length > 1) {
                    // Image extensions are shown as images
                    if (extension.equalsIgnoreCase("gif")
                            || extension.equalsIgnoreCase("jpg")
                            || extension.equalsIgnoreCase("jpeg")
                            || extension.equalsIgnoreCase("png")) {
                        contentType = 1;
                        playerobj.playImage(videoUrl);
                        playerobj.videoNameLabel.setText(brandName);
                    } else {
                        // Anything else is played as video
                        kFoneGLB.showVolume = true;
                        contentType = 2;
                        playerobj.playVideo(videoUrl);
                        playerobj.videoNameLabel.setText(brandName);
                    }
                }

                /* Trigger VTA for the shown ad */
                if (kFoneGLB.glbAdvObj.vta != null
                        && !kFoneGLB.glbAdvObj.vta.isEmpty()
                        && !kFoneGLB.glbAdvObj.vta.equalsIgnoreCase("NA")) {
                    triggerCtaVtaForShownAd();
                }
            } else {
                // If not a valid URL, it's a string
                System.out.println("Invalid URL: " + videoUrl);

                if (!videoUrl.equalsIgnoreCase("NA")) {

                    contentType = 3;

                    playerobj.playText(videoUrl);
                    playerobj.videoNameLabel.setText("...");
                }
            }
        }

        System.out.println("videoURL::" + videoUrl);
        System.out.println("extension:" + extension);
        System.out.println("ContentTyep::" + contentType);

    }

    // Helper method to validate URL format
    boolean isValidUrl(String url) {
        // True only for URLs that java.net.URL can parse with protocol http or https; malformed
        // input or schemes such as ftp give false.
        try {
            URL u = new URL(url);
            return "http".equalsIgnoreCase(u.getProtocol()) || "https".equalsIgnoreCase(u.getProtocol());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Fires the VTA tracking URL of the ad being shown, with its macros
     * filled in.
     */
    private void triggerCtaVtaForShownAd() {
        // Fills the macros and sends the GET through AsyncHttpExecutor; the response is not
        // examined here.
        String vta = CTA_VTA_Convert(kFoneGLB.glbAdvObj.vta);
        System.out.println("Triggering VTA:" + vta);
      AsyncHttpExecutor.hitGetUrlAsync(vta);
    }


    /**
     * Rewrites the tracking macros of a VTA URL (ip, site id, ad id,
     * agent, af_sub1 with kFoneGLB.rKey, referrer user id).
     */
    private String CTA_VTA_Convert(String url) {
        // Each macro is matched by the regex "name=[^&]*", replacing its value up to the next '&'
        // or the end; a macro absent from the URL is not added. Example: "af_ip=0&x=1" becomes
        // "af_ip=" plus MYIP plus "&x=1". Values pass through replaceAll's replacement syntax, so
        // a '$' or '\' inside them is read as a group reference or escape. advertising_id takes
        // the shared adObj.pfid, and null rKey and usrid are defaulted to "NA" and "-1" in
        // kFoneGLB itself.
        String MYIP = SharedPreferenceUtils.get_val("MYIP", ctx);
        System.out.println("MYIP === " + MYIP);
        kFoneGLB.MY_IP = MYIP;
        String ip = MYIP;
        String siteId = kFoneGLB.af_siteid;
        String advId = "-1";
        if (kFoneGLB.glbAdvObj != null) {
            advId = adObj.pfid;
        }

        if (kFoneGLB.rKey == null) {
            kFoneGLB.rKey = "NA";
        }

        if (kFoneGLB.usrid == null) {
            kFoneGLB.usrid = "-1";
        }

        String imei = "DESKTOP-PC" ;

        url = url.replaceAll("af_ip=[^&]*", "af_ip=" + ip);
        url = url.replaceAll("af_siteid=[^&]*", "af_siteid=" + siteId);
        url = url.replaceAll("advertising_id=[^&]*", "advertising_id=" + advId);
        url = url.replaceAll("af_ua=[^&]*", "af_ua=" + imei);
        url = url.replaceAll("af_sub1=[^&]*", "af_sub1=" + kFoneGLB.rKey);
        url = url.replaceAll("af_ref=[^&]*", "af_ref=" + kFoneGLB.usrid);
        return url;

    }

    /**
     * Fetches this router's settings (request code 208 with the router key) and copies each key
     * present in the reply into kFoneGLB, persisting some such as activation under "R_" plus rkey,
     * onlyfull, is_moving, logo_mode and totaldispsecs. Returns -1 on error codes 8, 101 or 2 or
     * an unparsable reply, -2 when activated is "0", else 0. Numeric keys must parse as integers
     * unless empty or "NA". disable_logo_silent, skips_p_secs and skips_p_day are reset to 0
     * first, so a reply without them clears them.
     */
    private int pull_router_cfg(String rkey) {
        kFoneGLB.routerConfig = "";
        // JSONObject.quote escapes the key, so any characters in it keep the request valid JSON.
        String prof_str = "{\"routerKey\":" + JSONObject.quote(rkey) + ",\"key\":\"1\"}";
        String reply_buff = postWrap.non_select_hook(prof_str, 208);
        System.out.println("MakeCall reply_buff===========" + reply_buff);
        if (postWrap.error_code == 8 || postWrap.error_code == 101) {
            return -1;
        }
        if (postWrap.error_code == 2) {
            return -1;
        }
        System.out.println("Pull Config rcv_buff:" + postWrap.rcv_buff);
        try {
            kFoneGLB.jsonObject = new JSONObject(reply_buff);
        } catch (JSONException e) {
            e.printStackTrace();
            return -1;
        }
        if (kFoneGLB.jsonObject == null) {
            return -1;
        }
        try {
            if (kFoneGLB.jsonObject.has("activated")) {
                kFoneGLB.routerActivated = kFoneGLB.jsonObject.getString("activated");
                String k = "R_" + rkey;
                SharedPreferenceUtils.save_val(k, kFoneGLB.routerActivated, ctx);
                if (kFoneGLB.routerActivated != null && !kFoneGLB.routerActivated.isEmpty()
                        && kFoneGLB.routerActivated.equalsIgnoreCase("0")) {
                    return -2;
                }
            }
            if (kFoneGLB.jsonObject.has("full_secs")) {
                kFoneGLB.full_secs = kFoneGLB.jsonObject.getString("full_secs");
            }
            if (kFoneGLB.jsonObject.has("af_siteid")) {
                kFoneGLB.af_siteid = kFoneGLB.jsonObject.getString("af_siteid");
            }
            if (kFoneGLB.jsonObject.has("onlyfull")) {
                kFoneGLB.onlyfull = kFoneGLB.jsonObject.getString("onlyfull");
                SharedPreferenceUtils.save_val("onlyfull", kFoneGLB.onlyfull, ctx);
            }
            if (kFoneGLB.jsonObject.has("is_moving")) {
                kFoneGLB.is_moving = kFoneGLB.jsonObject.getString("is_moving");
                SharedPreferenceUtils.save_val("is_moving", kFoneGLB.is_moving, ctx);
            }
            if (kFoneGLB.jsonObject.has("logo_mode")) {
                kFoneGLB.logo_mode = kFoneGLB.jsonObject.getString("logo_mode");
                if (!kFoneGLB.logo_mode.equalsIgnoreCase("0")) {
                    kFoneGLB.is_logo = true;
                }
                if (kFoneGLB.logo_mode.equalsIgnoreCase("2")) {
                    kFoneGLB.is_logo = true;
                    kFoneGLB.only_logo = true;
                    System.out.println("ONLY LOGO ");
                }
                SharedPreferenceUtils.save_val("logo_mode", kFoneGLB.logo_mode, ctx);
            }
            if (kFoneGLB.jsonObject.has("peradv")) {
                kFoneGLB.peradv = kFoneGLB.jsonObject.getString("peradv");
            }
            if (kFoneGLB.jsonObject.has("silentdur")) {
                kFoneGLB.rsdur = 0;
                kFoneGLB.silentdur = kFoneGLB.jsonObject.getString("silentdur");
                if (!kFoneGLB.silentdur.isEmpty() && !kFoneGLB.silentdur.equalsIgnoreCase("NA")) {
                    kFoneGLB.rsdur = Integer.parseInt(kFoneGLB.silentdur);
                }
                System.out.println("kFoneGLB.rsdur:" + kFoneGLB.rsdur);
            }
            if (kFoneGLB.jsonObject.has("gunit")) {
                kFoneGLB.gunit = kFoneGLB.jsonObject.getString("gunit");
            }
            if (kFoneGLB.jsonObject.has("funit")) {
                kFoneGLB.funit = kFoneGLB.jsonObject.getString("funit");
            }
            if (kFoneGLB.jsonObject.has("adplay")) {
                kFoneGLB.adplay = kFoneGLB.jsonObject.getString("adplay");
                kFoneGLB.asklcladv_int = 0;
                if (!kFoneGLB.adplay.isEmpty() && !kFoneGLB.adplay.equalsIgnoreCase("NA")) {
                    kFoneGLB.asklcladv_int = Integer.parseInt(kFoneGLB.adplay);
                }
            }
            if (kFoneGLB.jsonObject.has("asklcladv")) {
                kFoneGLB.asklcladv = kFoneGLB.jsonObject.getString("asklcladv");
            }
            kFoneGLB.disable_logo_silent = 0;
            kFoneGLB.skips_p_secs = 0;
            kFoneGLB.skips_p_day = 0;
            if (kFoneGLB.jsonObject.has("disable_logo_silent")) {
                String xt = kFoneGLB.jsonObject.get("disable_logo_silent").toString();
                if (!xt.isEmpty() && !xt.equalsIgnoreCase("NA")) {
                    kFoneGLB.disable_logo_silent = Integer.parseInt(xt);
                }
            }
            if (kFoneGLB.jsonObject.has("totaldispsecs")) {
                String xt = kFoneGLB.jsonObject.get("totaldispsecs").toString();
                if (!xt.isEmpty() && !xt.equalsIgnoreCase("NA")) {
                    kFoneGLB.totaldispsecs = Integer.parseInt(xt);
                }
                System.out.println("kFoneGLB.totaldispsecs:" + kFoneGLB.totaldispsecs);
                SharedPreferenceUtils.save_val("totaldispsecs", kFoneGLB.totaldispsecs + "", ctx);
            }
            if (kFoneGLB.jsonObject.has("skips_p_day")) {
                String tmp = kFoneGLB.jsonObject.getString("skips_p_day");
                if (tmp != null && !tmp.isEmpty() && !tmp.equalsIgnoreCase("NA")) {
                    kFoneGLB.skips_p_day = Integer.parseInt(kFoneGLB.jsonObject.getString("skips_p_day"));
                }
                System.out.println("kFoneGLB.skips_p_day::" + kFoneGLB.skips_p_day);
            }
            if (kFoneGLB.jsonObject.has("skips_p_secs")) {
                String tmp = kFoneGLB.jsonObject.getString("skips_p_secs");
                if (tmp != null && !tmp.isEmpty() && !tmp.equalsIgnoreCase("NA")) {
                    kFoneGLB.skips_p_secs = Integer.parseInt(kFoneGLB.jsonObject.getString("skips_p_secs"));
                }
            }
            System.out.println("adplay:" + kFoneGLB.adplay + " asklcladv:" + kFoneGLB.asklcladv);
            System.out.println("adplay:" + kFoneGLB.adplay + " kFoneGLB.skips_p_secs:" + kFoneGLB.skips_p_secs);
            System.out.println("kFoneGLB.asklcladv_int:" + kFoneGLB.asklcladv_int);
            return 0;
        } catch (JSONException e) {
            e.printStackTrace();
            return -1;
        }
    }
  

    private static class playerobj {

        public playerobj() {
        }

        private void setVisible(boolean b) {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }

    private static class palyerobj extends playerobj {

        public palyerobj() {
        }
    }

    /**
     * Parses kFoneGLB.routerConfig, written as "k=v&k=v", into configMap after clearing it.
     * Returns -1 as soon as Net=0 appears, so later pairs are not stored; 1 or 2 for ads=1 or
     * ads=2, the last one winning; otherwise 0, including for an empty or "NA" config. Example:
     * "Net=1&ads=2&tag=5" gives 2 with all three pairs stored. Entries without '=' are skipped,
     * and for "a=b=c" only "b" is kept as the value.
     */
    private int process_router_cfg() {
        int ret = 0;
        if (kFoneGLB.configMap == null) {
            kFoneGLB.configMap = new TreeMap<String, String>();
        }
        kFoneGLB.configMap.clear();

        if (kFoneGLB.routerConfig == null || kFoneGLB.routerConfig.isEmpty() || kFoneGLB.routerConfig.equalsIgnoreCase("NA")) {
            return 0;
        }

        String[] split = kFoneGLB.routerConfig.split("&");
        if (split == null || split.length == 0) {
            return 0;
        }

        for (int i = 0; i < split.length; i++) {
            String s = split[i];
            if (s == null || s.isEmpty()) {
                continue;
            }
            String[] split1 = s.split("=");
            if (split1 != null && split1.length > 1) {
                kFoneGLB.configMap.put(split1[0], split1[1]);
                if (split1[0].equalsIgnoreCase("Net") && split1[1].equalsIgnoreCase("0")) {
                    return -1;
                }
                if (split1[0].equalsIgnoreCase("ads") && split1[1].equalsIgnoreCase("1")) {
                    ret = 1;
                }

                if (split1[0].equalsIgnoreCase("ads") && split1[1].equalsIgnoreCase("2")) {
                    ret = 2;
                }
            }
        }

        System.out.println("configMap::" + kFoneGLB.configMap);

        return ret;
    }

    /**
     * With general=1 and any of campustag, onpremtag, tag, vendid or comm set to something other
     * than -1, builds the rotation list in that order plus "general" and takes this round's config
     * from get_crafted; a result other than "NA" ends here. Otherwise round_type advances through
     * 0, 1, 2, 3 and is saved. Example: a stored "3" becomes "0"; missing or "NA" starts at "0". A
     * stored round_type must be numeric.
     */
    private void set_adv_round() {
        boolean special_rotate = false;
        String tmp = null;
        kFoneGLB.crafted_router_config = "NA";
        if (kFoneGLB.configMap != null) {
            tmp = kFoneGLB.configMap.get("general");
        }
        if ((kFoneGLB.configMap != null) && (tmp != null && tmp.equalsIgnoreCase("1"))) {
            kFoneGLB.configLst.clear();
            tmp = kFoneGLB.configMap.get("campustag");
            if (tmp != null && !tmp.equalsIgnoreCase("-1")) {
                special_rotate = true;
                kFoneGLB.configLst.add("campustag");
            }

            tmp = kFoneGLB.configMap.get("onpremtag");
            if (tmp != null && !tmp.equalsIgnoreCase("-1")) {
                special_rotate = true;
                kFoneGLB.configLst.add("onpremtag");
            }
            tmp = kFoneGLB.configMap.get("tag");
            if (tmp != null && !tmp.equalsIgnoreCase("-1")) {
                special_rotate = true;
                kFoneGLB.configLst.add("tag");
            }

            tmp = kFoneGLB.configMap.get("vendid");
            if (tmp != null && !tmp.equalsIgnoreCase("-1")) {
                special_rotate = true;
                kFoneGLB.configLst.add("vendid");
            }
            tmp = kFoneGLB.configMap.get("comm");
            if (tmp != null && !tmp.equalsIgnoreCase("-1")) {
                special_rotate = true;
                kFoneGLB.configLst.add("comm");
            }
            System.out.println("set_adv_round configMap:" + kFoneGLB.configMap + " special_rotate:" + special_rotate);
            if (special_rotate == true) {
                kFoneGLB.configLst.add("general");
                kFoneGLB.crafted_router_config = get_crafted();
                System.out.println("kFoneGLB.crafted_router_config:" + kFoneGLB.crafted_router_config);
                if (kFoneGLB.crafted_router_config == null || kFoneGLB.crafted_router_config.equalsIgnoreCase("NA")) {
                } else {
                    return;
                }
            }

        }
        SharedPreferenceUtils.get_val("utm_medium", ctx);
        round_type = SharedPreferenceUtils.get_val("round_type", ctx);
        if (round_type == null || round_type.isEmpty() || round_type.equalsIgnoreCase("NA")) {
            round_type = "0";
        } else {
            round_type = (((Integer.parseInt(round_type) + 1) % 4) + "");
        }
        System.out.println("round_type:" + round_type);
        SharedPreferenceUtils.save_val("round_type", round_type, ctx);

    }

    /**
     * Returns one router config string per call, rotating through configLst with an index
     * persisted as configLstIdx. A tag-type entry yields a config where only that entry carries
     * its value and the rest are -1; the "general" entry returns "NA" so set_adv_round falls back
     * to round_type. Example: configLst of tag and general, tag=5, index 0 returns
     * "general=0&tag=5&onpremtag=-1&campustag=-1&special=0&vendid=-1" and stores index 1; the next
     * call returns "NA" and stores 0.
     */
    private String get_crafted() {
        String crafted = "NA";
        String tmpVal = "";
        if (kFoneGLB.configLst == null || kFoneGLB.configLst.size() == 0) {
            return crafted;
        }

        String tmp = SharedPreferenceUtils.get_val("configLstIdx", ctx);
        if (tmp != null && !tmp.isEmpty()) {
            kFoneGLB.configLstIdx = Integer.parseInt(tmp);
        }
        // The stored index may exceed a shorter new list, so it wraps to 0.
        if (kFoneGLB.configLstIdx >= (kFoneGLB.configLst.size())) {
            kFoneGLB.configLstIdx = 0;
        }

        tmpVal = kFoneGLB.configLst.get(kFoneGLB.configLstIdx).toString().trim();

        if (tmpVal != null && tmpVal.equalsIgnoreCase("general") == false) {
            tmp = kFoneGLB.configMap.get(tmpVal);
            if (tmpVal.equalsIgnoreCase("tag")) {
                crafted = "general=" + "0" + "&tag=" + tmp + "&onpremtag=" + "-1" + "&campustag=" + "-1" + "&special=" + "0" + "&vendid=-1";
            } else if (tmpVal.equalsIgnoreCase("onpremtag")) {
                crafted = "general=" + "0" + "&tag=" + "-1" + "&onpremtag=" + tmp + "&campustag=" + "-1" + "&special=" + "0" + "&vendid=-1";
            } else if (tmpVal.equalsIgnoreCase("campustag")) {
                crafted = "general=" + "0" + "&tag=" + "-1" + "&onpremtag=" + "-1" + "&campustag=" + tmp + "&special=" + "0" + "&vendid=-1";
            } else if (tmpVal.equalsIgnoreCase("vendid")) {
                crafted = "general=" + "0" + "&tag=" + "-1" + "&onpremtag=" + "-1" + "&campustag=" + "-1" + "&special=" + "0" + "&vendid=" + tmp;
            } else if (tmpVal.equalsIgnoreCase("comm")) {
                crafted = "general=" + "0" + "&tag=" + "-1" + "&onpremtag=" + "-1" + "&campustag=" + "-1" + "&special=" + "0" + "&comm=" + tmp;
            }
        }
        kFoneGLB.configLstIdx = (kFoneGLB.configLstIdx + 1) % kFoneGLB.configLst.size();

        System.out.println("tmp::" + tmp + " tmpVal::" + tmpVal + "  configLst:::" + kFoneGLB.configLst + " kFoneGLB.configLstIdx:" + kFoneGLB.configLstIdx + "  -->" + kFoneGLB.configLst.get(kFoneGLB.configLstIdx).toString());
        SharedPreferenceUtils.save_val("configLstIdx", kFoneGLB.configLstIdx + "", ctx);
        if (tmpVal != null && tmpVal.equalsIgnoreCase("general") == true) {
            return "NA";
        }
        return crafted;
    }

    private void VideoPlayerSwingWidget_EXP() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

        /**
         * Sends the current mobile number and username with utype 1 (request code 10), then
         * records login_mobno and sets login_update_status to "0". The three preference reads at
         * the top discard their results.
         */
        private void AsyncUpdateMobileNumber() {

        SharedPreferenceUtils.get_val("isLoggedIn", ctx);
        SharedPreferenceUtils.get_val("contact2", ctx);
        SharedPreferenceUtils.get_val("login_mobno", ctx);

        String login_pkt = "{\"mobno\":" + JSONObject.quote(kFoneGLB.mobnos) + ",\"username\":" + JSONObject.quote(kFoneGLB.username) + ",\"points\":8,\"utype\":1}";

        System.out.println("NUM Sync:" + login_pkt);

        postWrap.get_generic_hook(login_pkt, 10);
        System.out.println("RCV BUFF MOBILE Number=" + postWrap.rcv_buff);

        SharedPreferenceUtils.save_val("login_mobno", kFoneGLB.mobnos, ctx);
        SharedPreferenceUtils.save_val("login_update_status", "0", ctx);
    }

    /**
     * Logs in with the stored login_id (key "19", request code 166). Any non-zero error code sets
     * close_con, which makes every later heartbeat drop the socket, and queues one error dialog
     * that exits the process; 101 and 2 have their own messages. On success the reply's comma
     * lists run parallel per account: the account with status "4" is used, its id, name, number
     * and token stored, and a follow-up request (code 241) reads no_adv. Without a status "4" the
     * first account is used and create_user registers it.
     */
    private void login_call() {
        String mobno = SharedPreferenceUtils.get_val("login_id", ctx);

        kFoneGLB.jsonObject = new JSONObject();
        try {
            kFoneGLB.jsonObject.put("key", "19");
            kFoneGLB.jsonObject.put("mobno", mobno);

            String tlvStr = kFoneGLB.jsonObject.toString();
            System.out.println("tlvStr=========>" + tlvStr);
            postWrap.rcv_buff = "";
            postWrap.get_generic_hook(tlvStr, 166);
            System.out.println("postWrap.error_code================>>>>" + postWrap.error_code);
            System.out.println("RCV BUFF length================>>>>" + (postWrap.rcv_buff == null ? 0 : postWrap.rcv_buff.length()));

        } catch (JSONException e) {
            e.printStackTrace();

        }

        if ((postWrap.error_code != 0)) {
            // close_con stays set until a later successful login clears it.
            close_con = true;
        }
        System.out.println("close_con == " + close_con);
        if ((postWrap.error_code == 101)) {
            SharedPreferenceUtils.save_val("mobnos", "NA", null);
            if (!loginMsgShown) {
                loginMsgShown = true;
                // The dialog runs later on the event thread while this method returns at once;
                // loginMsgShown keeps repeated failures from queueing more dialogs.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        JOptionPane.showMessageDialog(null, "No InterNet Connection", "Login Error", JOptionPane.ERROR_MESSAGE);
                        System.exit(0);
                    }
                });
            }
         return;
        }
        if ((postWrap.error_code == 2)) {
            SharedPreferenceUtils.save_val("mobnos", "NA", null);
            if (!loginMsgShown) {
                loginMsgShown = true;
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        JOptionPane.showMessageDialog(null, "User Not Registered with Entered Mobile Number.\nPlease Download Fennetia Mobile App and Register.", "Login Error", JOptionPane.ERROR_MESSAGE);
                        System.exit(0);
                    }
                });
            }
         return;
        }
        if ((postWrap.error_code != 0)) {
            SharedPreferenceUtils.save_val("mobnos", "NA", null);
            if (!loginMsgShown) {
                loginMsgShown = true;
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        JOptionPane.showMessageDialog(null, "Server Reply " + postWrap.error_code, "Login Error", JOptionPane.ERROR_MESSAGE);
                        System.exit(0);
                    }
                });
            }
          return;
        }
        if (postWrap.error_code == 0) {
            
            close_con = false;
            try {
                kFoneGLB.jsonObject = new JSONObject(postWrap.rcv_buff);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (!(kFoneGLB.jsonObject == null)) {
                try {
                    String usrid_str = kFoneGLB.jsonObject.getString("segmentid");
                    String usrname_str = kFoneGLB.jsonObject.getString("segment");
                    String contact2_str = kFoneGLB.jsonObject.getString("img_link");
                    String utype_str = kFoneGLB.jsonObject.getString("status");
                    String token_str = kFoneGLB.jsonObject.getString("arg5");
                    String pswd_str = kFoneGLB.jsonObject.getString("arg6");

                    pswd_Lst = null;
                    token_Lst = null;
                    utype_Lst = null;

                    mobno_Lst = null;
                    usrname_Lst = null;
                    usrid_Lst = null;
                    if (!usrid_str.isEmpty()) {
                        usrid_Lst = Arrays.asList(usrid_str.split(","));
                    }
                    if (!usrname_str.isEmpty()) {
                        usrname_Lst = Arrays.asList(usrname_str.split(","));
                    }
                    if (!contact2_str.isEmpty()) {
                        mobno_Lst = Arrays.asList(contact2_str.split(","));
                    }
                    if (!utype_str.isEmpty()) {
                        utype_Lst = Arrays.asList(utype_str.split(","));
                    }
                    if (!token_str.isEmpty()) {
                        token_Lst = Arrays.asList(token_str.split(","));
                    }
                    if (!pswd_str.isEmpty()) {
                        pswd_Lst = Arrays.asList(pswd_str.split(","));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }
            }

            String Usrid = "";
            String Usrname = "";
            String Mobno = "";
            String Utype = "";
            String Token = "";
            String Password = "";
            // Each list is non-null only when its reply value was non-empty, and all must have an
            // entry at the chosen index. Example: status "1,4" selects index 1 from every list.
            int index = utype_Lst.indexOf("4");

            if (index < 0) {
                kFoneGLB.usrid = Usrid = usrid_Lst.get(0).toString();
                kFoneGLB.username = Usrname = usrname_Lst.get(0).toString();
                kFoneGLB.mobnos = Mobno = mobno_Lst.get(0).toString();
                Utype = utype_Lst.get(0).toString();
                Token = token_Lst.get(0).toString();
                Password = pswd_Lst.get(0).toString();
                create_user(Usrname, Mobno);
                return;
            } else {
                kFoneGLB.usrid = Usrid = usrid_Lst.get(index).toString();
                kFoneGLB.username = Usrname = usrname_Lst.get(index).toString();
                kFoneGLB.mobnos = Mobno = mobno_Lst.get(index).toString();
                Utype = utype_Lst.get(index).toString();
                Token = token_Lst.get(index).toString();
                Password = pswd_Lst.get(index).toString();
                USRID = Usrid;
                kFoneGLB.usrid = Usrid;
                Login_New1.authToken = Token;
                SharedPreferenceUtils.save_val("isLoggedIn", USRID, null);
                SharedPreferenceUtils.save_val("mobnos", Mobno, null);
                SharedPreferenceUtils.save_val("username", Usrname, null);
                SharedPreferenceUtils.save_val("authToken", Login_New1.authToken, null);

                jLabel6.setText(kFoneGLB.usrid);
                jLabel7.setText(kFoneGLB.mobnos);

                // quote escapes the id so the packet stays valid JSON.
                String pkt = "{\"uid\":" + JSONObject.quote(USRID) + "}";

                postWrap.get_generic_hook(pkt, 241);

                System.out.println("postWrap.error_code==>>>>>>>>>>>>>>>>" + postWrap.error_code);
                if ((postWrap.error_code != 0)) {

                }

                System.out.println("reply_buff new =" + postWrap.rcv_buff);

                if (postWrap.rcv_buff != null && !postWrap.rcv_buff.isEmpty()) {
                    try {
                        kFoneGLB.jsonObject = new JSONObject(postWrap.rcv_buff);
                    } catch (JSONException e) {

                        kFoneGLB.jsonObject = null;
                        e.printStackTrace();

                    }

                    if ((kFoneGLB.jsonObject != null)) {

                        try {
                            // no_adv decides in jButton4ActionPerformed between the full ad loop
                            // and the logo-only loop; a missing key is only logged and the old
                            // value stays.
                            kFoneGLB.no_adv = kFoneGLB.jsonObject.getString("no_adv");
                       
                        } catch (JSONException ex) {
                            Logger.getLogger(Login_New1.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }

                }
              
                System.out.println("kFoneGLB.no_adv ="+kFoneGLB.no_adv);
            }
        }
    }
 /**
  * Registers the account with utype 4 (request code 10). Non-zero error codes show a dialog, with
  * 2 reported as "User Not Found", and return without refreshing the labels. On success the first
  * uid in the reply, unless "-1", becomes the user id and is saved with the number and name, and
  * authToken is copied to Login_New1. A missing reply key stops parsing at that key, keeping what
  * was already applied; the labels are refreshed at the end.
  */
 private void create_user(String username, String mobnos) {

        
        String login_pkt = "{\"mobno\":" + JSONObject.quote(mobnos) + ",\"username\":" + JSONObject.quote(username) + ",\"points\":8,\"utype\":4}";

        postWrap.get_generic_hook(login_pkt, 10);

        System.out.println("postWrap.error_code==>" + postWrap.error_code);
        if ((postWrap.error_code != 0)) {
            if ((postWrap.error_code == 2)) {
                JOptionPane.showMessageDialog(null, "User Not Found" + postWrap.error_code);

                return;
            }
            JOptionPane.showMessageDialog(null, "postWrap.error_code==" + postWrap.error_code);
            return;

        }

        System.out.println("reply_buff length=" + (postWrap.rcv_buff == null ? 0 : postWrap.rcv_buff.length()));

        if (postWrap.rcv_buff != null && !postWrap.rcv_buff.isEmpty()) {
            try {
                kFoneGLB.jsonObject = new JSONObject(postWrap.rcv_buff);
            } catch (JSONException e) {
                kFoneGLB.jsonObject = null;
                e.printStackTrace();

            }

            if ((kFoneGLB.jsonObject != null)) {

                try {
                    String contact2 = kFoneGLB.jsonObject.getString("contact2");
                    System.out.println("contact2::" + contact2);

                    String uid = kFoneGLB.jsonObject.getString("uid");
                    if ((uid != null) && (!uid.isEmpty()) && (uid.equalsIgnoreCase("-1") == false)) {
                        usrid_lst = Arrays.asList(uid.split(","));
                        USRID = usrid_lst.get(0).toString();
                        kFoneGLB.usrid = USRID;
                        SharedPreferenceUtils.save_val("isLoggedIn", USRID, null);
                        SharedPreferenceUtils.save_val("mobnos", mobnos, null);
                        SharedPreferenceUtils.save_val("username", username, null);
                        System.out.println("after packet sent usrid==" + usrid);
                    }
                    String usrname_str = kFoneGLB.jsonObject.getString("usrname");
                    if ((usrname_str != null) && (!usrname_str.isEmpty())) {
                        List tmp = Arrays.asList(usrname_str.split(","));
                        username = tmp.get(0).toString();

                        System.out.println("LoginScreen.LoginScreen.username-->>" + username);
                    }
                    String authToken_1 = kFoneGLB.jsonObject.getString("authToken");
                    Login_New1.authToken = authToken_1;
                    if ((Login_New1.authToken != null) && (!Login_New1.authToken.isEmpty())) {
                        System.out.println("LoginScreen.LoginScreen.authToken received");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();

                }
            }

        }

        jLabel6.setText(kFoneGLB.usrid);
        jLabel7.setText(kFoneGLB.mobnos);

    }
private static class jButton1 {

        public jButton1(String value) {
        }
    }
/**
 * Reads the plain-text upgrade config line by line, taking the trimmed values after "version=" and
 * "is_forced_upgrade=", and publishes them to kFoneGLB. Reading stops early once a version is
 * known and the forced flag is not "0". Example: lines "version=13" and "is_forced_upgrade=1" give
 * "13" and "1". Any failure leaves "NA" and "0", which makes upgrade() do nothing.
 */
private void DOWNLOAD_CONFIG_FILE() {

        String version = "NA";
        String is_forced_upgrade = "0";

        try {

            String fileURL = "https://updates.example/downloads/upgrade/cfg.txt";

            URL url = new URL(fileURL);

            BufferedReader br
                    = new BufferedReader(new InputStreamReader(url.openStream()));

            String line;

            while ((line = br.readLine()) != null) {

                line = line.trim();

                if (line.startsWith("version=")) {
                    version = line.substring("version=".length())
                            .trim();
                } else if (line.startsWith("is_forced_upgrade=")) {
                    is_forced_upgrade = line.substring("is_forced_upgrade=".length())
                            .trim();
                }

                if (!version.equalsIgnoreCase("NA")
                        && !is_forced_upgrade.equalsIgnoreCase("0")) {
                    break;
                }
            }

            br.close();

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        kFoneGLB.new_server_version = version;
        kFoneGLB.is_forced_upgrade = is_forced_upgrade;
    }
/**
 * Downloads every file named in the server's files.txt into an Upgrade folder under the working
 * directory, skipping names that would land outside it, then writes forced_upgrade.txt with the
 * new version. It then writes a restart batch file to the temp directory, starts it through
 * cmd.exe and exits; the batch waits, runs upgrade.bat from the working directory and starts the
 * desktop shortcut. A failure before that shows "Download failed" and the process keeps running; a
 * failure creating or starting the batch file is only logged and the process still exits.
 */
private void downloadUpgradeFiles(String newVersion) {

        String baseUrl = "https://updates.example/downloads/upgrade/";

        try {

            String cwd = System.getProperty("user.dir");

            File upgradeDir = new File(cwd, "Upgrade");

            if (!upgradeDir.exists()) {
                upgradeDir.mkdirs();
            }

            URL filesUrl = new URL(baseUrl + "files.txt");

            BufferedReader br
                    = new BufferedReader(
                            new InputStreamReader(filesUrl.openStream()));

            String fileName;

            while ((fileName = br.readLine()) != null) {

                fileName = fileName.trim();

                // Blank lines in files.txt are ignored.
                if (fileName.length() == 0) {
                    continue;
                }

                File target = new File(upgradeDir, fileName);

                // Example: "lib/a.jar" is accepted and saved as Upgrade/lib/a.jar; "../x.bat"
                // resolves outside Upgrade and is skipped.
                if (!isInsideDir(upgradeDir, target)) {
                    System.out.println("Skipping : " + fileName);
                    continue;
                }

                System.out.println("Downloading : " + fileName);

                downloadSingleFile(
                        baseUrl + fileName,
                        target
                );
            }

            br.close();
            String fw = cwd + File.separator + "forced_upgrade.txt";

            File forcedFile = new File(fw);

            BufferedWriter bww = new BufferedWriter(new FileWriter(forcedFile));

            bww.write(newVersion);

            bww.newLine();

            bww.close();

            System.out.println("Created : " + forcedFile.getAbsolutePath());

            new File(System.getProperty("user.home") + "\\Desktop\\dopanet.lnk");

            try {

                String desktopShortcut
                        = System.getProperty("user.home") + "\\Desktop\\FenneTia.lnk";

                File launcherBat
                        = new File(System.getProperty("java.io.tmpdir"),
                                "fennetia_restart.bat");

                // The old batch file is deleted first so FileWriter starts a fresh one.
                if (launcherBat.exists()) {
                    launcherBat.delete();
                }

                BufferedWriter bw = new BufferedWriter(new FileWriter(launcherBat));

                bw.write("@echo off");
                bw.newLine();

                // Six pings to the loopback address take about five seconds, giving this process
                // time to reach System.exit before upgrade.bat runs.
                bw.write("ping 127.0.0.1 -n 6 > nul");
                bw.newLine();

                bw.write("cd /d \"" + cwd + "\"");
                bw.newLine();

                bw.write("call upgrade.bat");
                bw.newLine();

                bw.write("start \"\" \"" + desktopShortcut + "\"");
                bw.newLine();

                bw.close();

                System.out.println("Launcher created: " + launcherBat.getAbsolutePath());

                Runtime.getRuntime().exec(
                        "cmd.exe /c start \"\" \"" + launcherBat.getAbsolutePath() + "\""
                );

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Exits even when the launcher could not be started.
            System.exit(0);

        } catch (Exception ex) {
            ex.printStackTrace();

            JOptionPane.showMessageDialog(
                    null,
                    "Download failed.\n\n" + ex.getMessage(),
                    "Error",
                    JOptionPane.ERROR_MESSAGE
            );
        }
    }
    /**
     * True only when target, after resolving "..", links and similar, lies strictly inside base;
     * base itself is rejected. The check compares Path name elements, so "Upgrade2/x" does not
     * count as inside "Upgrade". Canonicalising can throw IOException, which aborts the caller.
     */
    private static boolean isInsideDir(File base, File target) throws IOException {
        File canonicalBase = base.getCanonicalFile();
        File canonicalTarget = target.getCanonicalFile();
        return !canonicalTarget.equals(canonicalBase)
                && canonicalTarget.toPath().startsWith(canonicalBase.toPath());
    }

    /**
     * Creates parent folders for nested names, then copies the response body to destination in 8
     * KB chunks, replacing any existing file. Errors propagate to downloadUpgradeFiles, which
     * abandons the whole upgrade and shows its failure dialog.
     */
    private void downloadSingleFile(String fileUrl, File destination)
            throws Exception {

        if (destination.getParentFile() != null) {
            destination.getParentFile().mkdirs();
        }

        URL url = new URL(fileUrl);

        URLConnection connection = url.openConnection();

        InputStream in = connection.getInputStream();

        FileOutputStream out
                = new FileOutputStream(destination);

        byte[] buffer = new byte[8192];
        int bytesRead;

        while ((bytesRead = in.read(buffer)) != -1) {
            out.write(buffer, 0, bytesRead);
        }

        out.flush();
        out.close();
        in.close();

        System.out.println("Saved : " + destination.getAbsolutePath());
    }
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton jButton1;
    private javax.swing.JButton jButton3;
    private javax.swing.JButton jButton4;
    private javax.swing.JButton jButton5;
    private javax.swing.JLabel jLabel10;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JLabel jLabel6;
    private javax.swing.JLabel jLabel7;
    private javax.swing.JLabel jLabel8;
    private javax.swing.JLabel jLabel9;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel6;
    private javax.swing.JPopupMenu jPopupMenu1;
    // End of variables declaration//GEN-END:variables
}
