// Stand-in for Android's android.content.Context (the host's API; Android's jar runs only on a device).
// Only the member that the desktop code calls; the caller hands in its own Context.
package android.content;

import java.io.File;

public abstract class Context {
    public abstract File getExternalFilesDir(String type);
}
