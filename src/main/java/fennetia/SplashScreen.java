/*
 * Shows an undecorated 800x500 startup window with a background image, a status line and a note,
 * and keeps it up until a minimum wait has passed and the shared kFoneGLB.isDopa flag is true. The
 * constructor reads cfg.txt first, so the media path, both texts, the wait time and some kFoneGLB
 * values can replace their defaults before any widget is built. Two background threads then run.
 * One adds trailing dots to the status text while isDopa is false. The other polls every half
 * second and, once both conditions hold, disposes the window and opens Login_New1 on the event
 * thread. main shows the window and starts a third thread that tries a TCP connection to the
 * stored gateway every two seconds; success is what sets isDopa.
 */
package fennetia;

import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

public class SplashScreen extends JWindow {

    /**
     * Set at the end of the constructor; startChecking's thread measures the minimum wait in
     * milliseconds from this moment.
     */
    private long startTime;
    /**
     * Minimum seconds the splash stays up; loadConfig sets it from cfg.txt key default_wait, or
     * back to 10 when that key is absent.
     */
    private int minWaitSeconds = 10;
    /**
     * Path of the background media relative to the working directory; cfg.txt key splash_gif can
     * replace it.
     */
    private String gifName = "fennetia.gif";
    private JLabel statusLabel;    // For dynamic text
    /**
     * Status text and also the base string the dot animation extends; cfg.txt key note1 can
     * replace it.
     */
    private String note1 = "Please Connect To FenneTia Wifi to start";
    /**
     * Second line, shown upper-cased; cfg.txt key note2 can replace it.
     */
    private String note2 = "Login email must be same as FenneTia App";
    private JLabel noteLabel;
    JPanel topBar  = new JPanel(new BorderLayout());
     

    public SplashScreen() {
        // Config must load before the widgets below, because they read gifName, note1 and note2.
        // The result of getSSIDName is discarded.
        loadConfig();getSSIDName();
        setSize(800, 500);
        setLocationRelativeTo(null);
        setLayout(new BorderLayout());
       
        topBar.setBackground(new Color(30, 60, 114));
        topBar.setPreferredSize(new Dimension(800, 35));
        
        JButton closeBtn = new JButton("X");
        closeBtn.setFocusPainted(false);
        closeBtn.setBorderPainted(false);
        closeBtn.setContentAreaFilled(false);
        closeBtn.setForeground(Color.WHITE);
        closeBtn.setFont(new Font("Segoe UI", Font.BOLD, 16));
        closeBtn.setCursor(new Cursor(Cursor.HAND_CURSOR));
        closeBtn.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseEntered(java.awt.event.MouseEvent evt) {
                closeBtn.setForeground(Color.RED);
            }
            @Override
            public void mouseExited(java.awt.event.MouseEvent evt) {
                closeBtn.setForeground(Color.WHITE);
            }
        });
        // Closing ends the whole JVM, not just this window, so the background threads stop too.
        closeBtn.addActionListener(e -> System.exit(0));
        topBar.add(closeBtn, BorderLayout.EAST);
       
        // =======================
        // GIF Background Panel
        // =======================
        JPanel panel = new JPanel(new BorderLayout());
        panel.setOpaque(false);

        JLabel gifLabel = new JLabel();
        gifLabel.setHorizontalAlignment(JLabel.CENTER);

        File gifFile = new File(gifName);
        // A missing file leaves the label without an icon; loadSplashMedia also returns null in
        // that case, which the check below covers.
        if (gifFile.exists()) {
            ImageIcon icon=loadSplashMedia(gifName,800,500);
            if(icon!=null)gifLabel.setIcon(icon);
            
        }

        panel.add(gifLabel, BorderLayout.CENTER);
        add(panel);
        panel.add(topBar,BorderLayout.NORTH);
        panel.add(gifLabel, BorderLayout.CENTER);

        // =======================
        // Bottom Status Panel
        // =======================
        JPanel textPanel = new JPanel();
        textPanel.setBackground(new Color(30, 60, 114));
        textPanel.setLayout(new BoxLayout(textPanel, BoxLayout.Y_AXIS));

        statusLabel = new JLabel(note1, JLabel.CENTER);
        statusLabel.setForeground(Color.WHITE);
        statusLabel.setFont(new Font("Segoe UI", Font.BOLD, 25));
        statusLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        
        
        noteLabel = new JLabel(note2.toUpperCase());
        noteLabel.setFont(new Font("Segoe UI", Font.BOLD, 22));
        noteLabel.setForeground(new Color(255,165,0)); // Orange
        noteLabel.setAlignmentX(Component.CENTER_ALIGNMENT); // Critical for Y_AXIS layout

        textPanel.add(statusLabel);
        textPanel.add(Box.createRigidArea(new Dimension(0,10))); // Space between lines
        textPanel.add(noteLabel);

        panel.add(textPanel, BorderLayout.SOUTH);
        add(panel);

        // startTime must be set before startChecking starts its thread, which reads it, so the
        // wait counts from the end of UI setup.
        startTime = System.currentTimeMillis();
        startChecking();
        startTextAnimation();
    }

    private void loadConfig() {

        File f = new File("cfg.txt");

        if (f.exists()) {

            try (BufferedReader br = new BufferedReader(new FileReader(f))) {

                String line;
                Map<String, String> map = new HashMap<>();

                while ((line = br.readLine()) != null) {

                    // Lines without '=' (blank or free text) are skipped, which also guarantees
                    // part[1] exists below.
                    if (!line.contains("=")) {
                        continue;
                    }

                    // Limit 2 splits only at the first '=', so a line a=b=c gives key a and value
                    // b=c; keys and values are trimmed.
                    String[] part = line.split("=", 2);
                    map.put(part[0].trim(), part[1].trim());
                }

                // Absent keys keep the current values.
                gifName = map.getOrDefault("splash_gif", gifName);
                note1 = map.getOrDefault("note1", note1);
                note2 = map.getOrDefault("note2", note2);
                kFoneGLB.version = map.getOrDefault("version", kFoneGLB.version);
                kFoneGLB.MY_DBG_ROUTER = map.getOrDefault("dbg_router", kFoneGLB.MY_DBG_ROUTER);
                // A non-numeric default_wait throws NumberFormatException, caught below; as this
                // is the last assignment, the earlier overrides still apply and minWaitSeconds
                // keeps its prior value.
                minWaitSeconds = Integer.parseInt(map.getOrDefault("default_wait", "10"));

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void startChecking() {

        new Thread(() -> {

            while (true) {

                // Integer division truncates, so 9.9 seconds counts as 9 and the window stays for
                // at least one more poll.
                long elapsed = (System.currentTimeMillis() - startTime) / 1000;

                // Both conditions must hold: with minWaitSeconds 10, a connection at 3 s still
                // waits until 10 s, while a connection at 15 s closes the window on the next poll,
                // within about half a second.
                if (elapsed >= minWaitSeconds && kFoneGLB.isDopa) {

                    // Window calls are made on the event dispatch thread; the break right after
                    // means this is queued only once.
                    SwingUtilities.invokeLater(() -> {
                        dispose();
                        openMainApp();
                    });

                    break;
                }

                try {
                    Thread.sleep(500);
                } catch (Exception ignored) {
                }
            }

        }).start();
    }

    // =======================
    // Dynamic Text Animation
    // =======================
    private void startTextAnimation() {

        new Thread(() -> {

            // Captured when the thread starts, so the animation always extends the note1 value
            // loaded from config.
            String base = note1;
            int dots = 0;

            // Runs until the connection thread sets isDopa; the last text written stays on the
            // label.
            while (!kFoneGLB.isDopa) {

                StringBuilder text = new StringBuilder(base);

                for (int i = 0; i < dots; i++) {
                    text.append(".");
                }

                // text is a new builder on each pass, so the queued lambda sees that pass's string
                // even while the loop moves on.
                SwingUtilities.invokeLater(() -> statusLabel.setText(text.toString()));

                // Cycles 0,1,2,3 then 0 again, giving base, base., base.., base..., base, changing
                // every 500 ms.
                dots = (dots + 1) % 4;

                try {
                    Thread.sleep(500);
                } catch (Exception ignored) {
                }
            }

        }).start();
    }

    /**
     * Returns null when the file does not exist; callers must check before using the icon.
     */
    public ImageIcon loadSplashMedia(String path, int width, int height) {
        File f = new File(path);
        if (!f.exists()) return null;

        // Lower-casing makes the extension check case-insensitive, so .GIF also takes the unscaled
        // path.
        String lower = path.toLowerCase();

        // --- GIF Handling ---
        if (lower.endsWith(".gif")) {
            // GIFs are returned unscaled.
            return new ImageIcon(path);
        }
        
        // --- Image Handling (JPG, PNG, etc.) ---
        else {
            ImageIcon icon = new ImageIcon(path);
            
            // Scale static images to fit the splash screen size
            Image img = icon.getImage();
            // Both dimensions are given, so the image is stretched to exactly width by height
            // without keeping aspect ratio; a 400x400 PNG becomes 800x500.
            Image scaledImg = img.getScaledInstance(width, height, Image.SCALE_SMOOTH);
            
            return new ImageIcon(scaledImg);
        }
    }

    private void openMainApp() {
        // Runs on the event thread after dispose, from startChecking; the login frame is shown
        // before this window is hidden.
        Login_New1 obj = new Login_New1();
        obj.setVisible(true);
        this.setVisible(false);
    }

    // =======================
    public static void main(String[] args) {
        // The window is built on the event thread, while the gateway probe below runs on its own
        // thread and may succeed before or after the window appears.
        SwingUtilities.invokeLater(() -> {
            SplashScreen s = new SplashScreen();
            s.setVisible(true);
        });
        // Poll the gateway until a connection succeeds
        new Thread(() -> {
            while (true) {
                int timeout = 1000;
                int serverPort = 5000;
                String myIp = "";
                // The gateway address is read from preferences key MYGW on every pass, so a value
                // saved later is picked up by the next attempt.
                String host = SharedPreferenceUtils.get_val("MYGW", null);
                System.out.println("host==" +host);
                try (Socket socket = new Socket()) {
                    // Connects to port 5000 with a one-second timeout; a refused or timed-out
                    // attempt throws IOException, which clears isDopa so the loop retries.
                    socket.connect(new InetSocketAddress(host, serverPort), timeout);
                    // The local address of the connected socket is the interface used to reach the
                    // gateway; it is saved as MYIP.
                    myIp = socket.getLocalAddress().getHostAddress();
                    System.out.println("myIp==" + myIp);
                    SharedPreferenceUtils.save_val("MYIP", myIp, null);
                    // This shared flag stops the dot animation and lets startChecking open the
                    // login window.
                    kFoneGLB.isDopa = true;
                    socket.shutdownOutput();
                    socket.shutdownInput();
                    socket.close();
                    kFoneGLB.paintDelay = 5;

                } catch (IOException ex) {
                    kFoneGLB.isDopa = false;
                }
                System.out.println("[[[[ isDopa ]]] :" + kFoneGLB.isDopa);
                // Stops after the first success; otherwise waits two seconds before trying again.
                if(kFoneGLB.isDopa)break;
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException ex) {
                    Logger.getLogger(Login_New1.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }).start();
    }
    private String getSSIDName() {
		String ssid="";
                WifiManager wifiManager = null;
		if(wifiManager!=null)
		{
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			if (wifiInfo != null) {
                            ssid = wifiInfo.getSSID();
                            SharedPreferenceUtils.save_val("wifi_name", ssid,null);
                            DhcpInfo d = wifiManager.getDhcpInfo();
                                        if(d!=null)//save IP and GW to preferences
                                                {
                                                    int gw=d.gateway;
                                                    String ip,gate;
                                                    ip=IpAddress(d.ipAddress);
                                                    gate=IpAddress(gw);
                                                    if(gate!=null && (gate.equalsIgnoreCase("0.0.0.0") || gate.equalsIgnoreCase("127.0.0.1")))
                                                        kFoneGLB.reason="MOBILE-DATA";
                                                    SharedPreferenceUtils.save_val("MYIP", ip,null);
                                                    SharedPreferenceUtils.save_val("MYGW", gate,null);
                                         System.out.println("IP:"+ip+" GW:"+gate);
                                                }
                            }
			}
                
		return ssid;
	}
        /**
         * Converts an int address to dotted text via Start_Session.toIPByteArray, returning NA if
         * InetAddress rejects the bytes.
         */
        private String IpAddress(int ipAddress) {

		byte[] bytes = Start_Session.toIPByteArray(ipAddress);
                InetAddress addr;
		try {
			addr = InetAddress.getByAddress(bytes);
			 return addr.getHostAddress();
		} catch (UnknownHostException e) {
			e.printStackTrace();
                        return "NA";
		}
		
	}

   
}
