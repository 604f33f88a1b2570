/*
 * Each method hands its arguments unchanged to the same-named android.util.Log method, so the tag,
 * message and throwable reach the system log exactly as the caller gave them. The class keeps no
 * state, so one instance can serve every caller.
 */
package amazon.speech.util;

/**
 * Writes every level to the Android log.
 */
public class SLogWrapper implements LogWrapper {
    @Override
    public void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }

    @Override
    public void i(String tag, String msg, Throwable t) {
        android.util.Log.i(tag, msg, t);
    }

    @Override
    public void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    @Override
    public void d(String tag, String msg, Throwable t) {
        android.util.Log.d(tag, msg, t);
    }

    @Override
    public void w(String tag, String msg) {
        android.util.Log.w(tag, msg);
    }

    @Override
    public void w(String tag, String msg, Throwable t) {
        android.util.Log.w(tag, msg, t);
    }

    @Override
    public void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }

    @Override
    public void e(String tag, String msg, Throwable t) {
        android.util.Log.e(tag, msg, t);
    }

    @Override
    public void wtf(String tag, String msg, Throwable t) {
        android.util.Log.wtf(tag, msg, t);
    }
}
