// Stand-in for Android's android.os.Environment: a public folder of the given name under the user's home.
package android.os;

import java.io.File;

public class Environment {
    public static final String DIRECTORY_DOWNLOADS = "Download";

    public static File getExternalStoragePublicDirectory(String type) {
        File dir = new File(System.getProperty("user.home"), type);
        dir.mkdirs();
        return dir;
    }
}
