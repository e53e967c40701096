/*
 * Covers three windows: the always-on-top ad player with its call and close icons, the looping
 * video player window, and the widget example. Clicks are posted to the Swing event thread without
 * waiting for them. That way a handler that opens a modal dialog does not block the test, which
 * then reads and dismisses the dialog through TestSupport.
 */
package fennetia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import javafx.scene.media.MediaPlayer;

import org.junit.jupiter.api.Test;

/** The ad player's controls, the video player window and the widget example. */
class PlayerTest {

    /**
     * Sends one button-1 click at 1,1. invokeLater, rather than invokeAndWait, keeps a modal
     * dialog from blocking the calling thread.
     */
    static void click(Component c) throws Exception {
        SwingUtilities.invokeLater(() -> c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED,
                System.currentTimeMillis(), 0, 1, 1, 1, false, MouseEvent.BUTTON1)));
    }

    /**
     * Depth-first search for a button by its exact text; returns null if none matches.
     */
    static JButton button(Container c, String text) {
        for (Component child : c.getComponents()) {
            if (child instanceof JButton && text.equals(((JButton) child).getText())) {
                return (JButton) child;
            }
            if (child instanceof Container && button((Container) child, text) != null) {
                return button((Container) child, text);
            }
        }
        return null;
    }

    @Test
    void adPlayerShowsTheCallNumberAndAsksBeforeClosing() throws Exception {
        // A one-element array lets the event-thread lambda hand the new player back.
        VideoPlayerSwingWidget_EXP[] player = {null};
        SwingUtilities.invokeAndWait(() -> player[0] = new VideoPlayerSwingWidget_EXP());
        TestSupport.waitFor(() -> player[0].isShowing(), "the player");
        assertTrue(player[0].isAlwaysOnTop() && player[0].isUndecorated());
        Start_Session.mobile = "+15550100101";
        Start_Session.brandName = "Sunrise Cafe";
        click(player[0].callIcon);
        String call = TestSupport.dismissDialog();
        // The dialog's texts come back joined by '|'. The call dialog names the brand and the
        // number set on Start_Session.
        assertTrue(call.startsWith("Contact No Of Sunrise Cafe|") && call.contains("|+15550100101"), call);
        click(player[0].closeIcon);
        String close = TestSupport.dismissDialog();
        assertTrue(close.contains("By Closing Advertise Internet will be lost"), close);
        assertTrue(close.contains("|Close|Logout & Close|Cancel"), close);
        // Dismissing the close dialog must leave the player open.
        assertTrue(player[0].isDisplayable());
    }

    @Test
    void videoPlayerWindowPlaysItsUrlsInALoopWithMute() throws Exception {
        // The clip path is resolved against the working directory.
        String url = new File("../../stubs/media/ad2.mp4").getCanonicalFile().toURI().toString();
        VideoPlayerSwingWidget.main(new String[]{url});
        TestSupport.waitFor(() -> VideoPlayerSwingWidget.mediaPlayer != null
                && VideoPlayerSwingWidget.mediaPlayer.getStatus() == MediaPlayer.Status.PLAYING, "the video playing");
        MediaPlayer first = VideoPlayerSwingWidget.mediaPlayer;
        // A loop is seen when a new MediaPlayer replaces the first one, which must then reach
        // DISPOSED.
        TestSupport.waitFor(() -> VideoPlayerSwingWidget.mediaPlayer != first, "the video again");
        assertNotSame(first, VideoPlayerSwingWidget.mediaPlayer);
        TestSupport.waitFor(() -> first.getStatus() == MediaPlayer.Status.DISPOSED, "the first player released");
        // A click on mute must flip Start_Session.isMuted from whatever value it held, and the
        // current player's mute must follow.
        boolean muted = Start_Session.isMuted;
        for (Window w : Window.getWindows()) {
            if (w instanceof VideoPlayerSwingWidget) {
                click((Component) TestSupport.field(w, "muteButton"));
            }
        }
        TestSupport.waitFor(() -> Start_Session.isMuted != muted, "mute");
        TestSupport.waitFor(() -> VideoPlayerSwingWidget.mediaPlayer.isMute() == !muted, "the player muted");
    }

    @Test
    void widgetExampleButtonPrints() throws Exception {
        MyWidgetExample.main(new String[0]);
        JFrame[] frame = {null};
        TestSupport.waitFor(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JFrame && "My Widget Example".equals(((JFrame) w).getTitle()) && w.isShowing()) {
                    frame[0] = (JFrame) w;
                }
            }
            return frame[0] != null;
        }, "the widget window");
        // System.out is swapped for a buffer around the click. It is restored in finally, even if
        // the click fails.
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            SwingUtilities.invokeAndWait(() -> button(frame[0].getContentPane(), "Click Me!").doClick());
        } finally {
            System.setOut(out);
        }
        assertEquals("Button clicked!", buf.toString().trim());
    }
}
