// Stand-in for Android's android.widget.FrameLayout: a bare type that Start_Session only declares.
package android.widget;

public class FrameLayout {
}
