/*
 * Builds a 250x150 Swing frame that hosts a JavaFX MediaView in a JFXPanel and plays the URLs of a
 * shared static list in order. Each player is built on the JavaFX thread through
 * Platform.runLater. When a clip ends, its end-of-media callback advances the index, wrapping to
 * 0, and builds a new player for the next URL. The mute state lives in Start_Session.isMuted, so
 * it carries from clip to clip, and the button icon follows it. Dragging the panel moves the
 * window.
 */
package fennetia;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Image;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.scene.media.MediaView;
import javafx.scene.paint.Color;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * A small window that plays a list of video URLs in sequence, looping back
 * to the first one after the last.
 */
public class VideoPlayerSwingWidget extends JFrame{

    /**
     * Hosts the JavaFX scene inside Swing; each new player replaces its scene.
     */
    private final JFXPanel jfxPanel;
    /**
     * Static, so one player is shared across instances; initFX disposes the old one before
     * replacing it.
     */
    public static MediaPlayer mediaPlayer;
    private JLabel muteLabel;
    private String dir = System.getProperty("user.dir");
    /**
     * Static and raw-typed; the constructor replaces it with the caller's list, which must hold at
     * least one URL because index 0 is played first.
     */
    private static List videoUrls = new ArrayList();
    private int currentVideoIndex;
    private String closeiconPath = System.getProperty("user.dir")+File.separator+"close.png";
    private String muteiconPath = System.getProperty("user.dir")+File.separator+"mute.png";
    private String unmuteiconPath = System.getProperty("user.dir")+File.separator+"unmute.png";
    /**
     * Pointer position inside the panel at the last press, used as the drag anchor.
     */
    public static int mouseX, mouseY;
    private JButton muteButton;
 
    public VideoPlayerSwingWidget(List<String> videoUrls) {
        this.setUndecorated(false); // Keep the title bar
        this.setTitle("Video Player");
        this.setSize(250, 150);
        // Closing the frame exits the JVM.
        this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        
        VideoPlayerSwingWidget.videoUrls = videoUrls;
        currentVideoIndex = 0;
        jfxPanel = new JFXPanel();
        JPanel panel = new JPanel(new BorderLayout());
        panel.setOpaque(false); // Make the panel transparent

        panel.add(jfxPanel, BorderLayout.CENTER);

        // Mute toggle button with the mute icon
         muteButton = new JButton();
        muteButton.setIcon(new ImageIcon(muteiconPath));
        muteButton.setOpaque(false);
        muteButton.setBorderPainted(false);
        muteButton.setContentAreaFilled(false);
        muteButton.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseClicked(java.awt.event.MouseEvent e) {
                toggleMute();
            }
        });
        muteButton.setAlignmentX(Component.RIGHT_ALIGNMENT);
        panel.add(muteButton, BorderLayout.SOUTH);
        
        
        // Mute toggle button with the unmute icon; replaces the previous one in SOUTH
         muteButton = new JButton();
        muteButton.setIcon(new ImageIcon(unmuteiconPath));
        muteButton.setOpaque(false);
        muteButton.setBorderPainted(false);
        muteButton.setContentAreaFilled(false);
        muteButton.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseClicked(java.awt.event.MouseEvent e) {
                toggleMute();
            }
        });
        muteButton.setAlignmentX(Component.RIGHT_ALIGNMENT);
        panel.add(muteButton, BorderLayout.SOUTH);
       
        // Allow moving the window by dragging the panel
        panel.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mousePressed(java.awt.event.MouseEvent e) {
                mouseX = e.getX();
                mouseY = e.getY();
            }
        });

        panel.addMouseMotionListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseDragged(java.awt.event.MouseEvent e) {
                // Moves the window by how far the pointer has moved from the press point: a press
                // at (10,20) and a drag event at (15,22) shift it by (5,2).
                setLocation(getLocation().x + e.getX() - mouseX, getLocation().y + e.getY() - mouseY);
            }
        });

        // JavaFX objects are created on the FX application thread, so the first clip is queued
        // there rather than started directly.
        Platform.runLater(() -> initFX(videoUrls.get(currentVideoIndex)));
        this.setContentPane(panel);
        this.setLocationRelativeTo(null); // Center the window
        this.setVisible(true);
    }
    /**
     * Called by the end-of-media callback on the FX thread; with three URLs, index 2 becomes 3,
     * which wraps to 0.
     */
    private void playNextVideo() {
        currentVideoIndex++;
        if (currentVideoIndex >= videoUrls.size()) {
            currentVideoIndex = 0; // Loop back to the first video
        }
        Platform.runLater(() -> initFX(videoUrls.get(currentVideoIndex).toString()));
    }
      /**
       * Returns a transparent panel holding a borderless button whose icon is scaled to iconWidth
       * by iconHeight and which runs action when clicked.
       */
      private JPanel createIconButton(String iconPath, int iconWidth, int iconHeight, Runnable action) {
        JPanel buttonPanel = new JPanel(new BorderLayout());
        buttonPanel.setOpaque(false);
        ImageIcon icon = new ImageIcon(new ImageIcon(iconPath).getImage().getScaledInstance(iconWidth, iconHeight, Image.SCALE_SMOOTH));
        JButton button = new JButton(icon);
        button.setContentAreaFilled(false);
        button.setBorderPainted(false);
        button.addActionListener(e -> action.run());
        buttonPanel.add(button, BorderLayout.NORTH);
        return buttonPanel;
    }
    private void initFX(String url) {
        try {
            // Parsing as java.net.URL first means a malformed string is caught and printed before
            // anything is disposed, so the old player and scene stay in place.
            URL videoUrl = new URL(url);
            String mediaUrl = videoUrl.toExternalForm();
            Media media = new Media(mediaUrl);
            // The previous player is released before the field is reassigned.
            if (mediaPlayer != null) mediaPlayer.dispose();
            mediaPlayer = new MediaPlayer(media);
            MediaView mediaView = new MediaView(mediaPlayer);
            mediaView.setFitWidth(250);
            mediaView.setFitHeight(150);
            Scene scene = new Scene(new Group(mediaView), Color.TRANSPARENT);
            jfxPanel.setScene(scene);

            // Chains playback: the end of each clip starts the next, giving the endless loop.
            mediaPlayer.setOnEndOfMedia(this::playNextVideo);
            mediaPlayer.play();
            // Mute comes from the shared flag, so a muted state set during one clip applies to the
            // next.
            mediaPlayer.setMute(Start_Session.isMuted); // Set initial mute state
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }
    private void toggleMute() {
        // Clicks before the first player exists change nothing, not even the flag.
        if (mediaPlayer != null) {
            Start_Session.isMuted = !Start_Session.isMuted;
            mediaPlayer.setMute(Start_Session.isMuted);
            updateMuteUnmuteIcon();
        }
    }

    /**
     * While muted, the button shows unmute.png; otherwise it shows mute.png.
     */
    private void updateMuteUnmuteIcon() {
        if (Start_Session.isMuted) {
            muteButton.setIcon(new ImageIcon(unmuteiconPath));
        } else {
            muteButton.setIcon(new ImageIcon(muteiconPath));
        }
    }

    /**
     * Stops playback, shuts down and clears kFoneGLB.connectedSocket if set, then exits the JVM;
     * an IOException while closing is logged and the exit still happens.
     */
    private void closeApplication() {
        System.out.println("Closing the Adv Window");
        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }
        if (kFoneGLB.connectedSocket != null) {
            try {
                kFoneGLB.connectedSocket.shutdownInput();
                kFoneGLB.connectedSocket.shutdownOutput();
                kFoneGLB.connectedSocket.close();
                kFoneGLB.connectedSocket = null;
            } catch (IOException ex) {
                Logger.getLogger(VideoPlayerSwingWidget.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        this.dispose();
        System.exit(0); // Exit the application
    }

    public static void main(String[] args) {
        // Command-line arguments are appended to Start_Session.mainvideoUrls, which then becomes
        // the play list.
        Start_Session.mainvideoUrls.addAll(Arrays.asList(args));
        SwingUtilities.invokeLater(() -> new VideoPlayerSwingWidget(Start_Session.mainvideoUrls));
    }
}
