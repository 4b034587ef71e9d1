package logging;

import android.util.Log;

/** The app's logger, written to the Android log. */
public class Logger {
    public static void log(String tag, String message) {
        Log.d(tag, message);
    }
}
