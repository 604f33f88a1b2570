/*
 * Each level has a form with a throwable and one without, except wtf, which only takes the
 * throwable form. SLogWrapper forwards each of them to android.util.Log.
 */
package amazon.speech.util;

/**
 * The level methods that {@link Log} forwards to.
 */
public interface LogWrapper {
    void i(String tag, String msg);

    void i(String tag, String msg, Throwable t);

    void d(String tag, String msg);

    void d(String tag, String msg, Throwable t);

    void w(String tag, String msg);

    void w(String tag, String msg, Throwable t);

    void e(String tag, String msg);

    void e(String tag, String msg, Throwable t);

    void wtf(String tag, String msg, Throwable t);
}
