/*
 * Static logging facade that forwards every level's call to one shared LogWrapper, and passes
 * Sharkable objects to an interceptor that is fetched lazily.
 */
package amazon.speech.util;

import amazon.speech.csmshark.CsmSharkListener;
import amazon.speech.csmshark.ICsmInterceptor;
import amazon.speech.csmshark.Sharkable;

public class Log {
    /**
     * Stays null until the first s call, and is looked up again on each later call while it is
     * still null.
     */
    private static ICsmInterceptor sCsmInterceptor = null;
    private static LogWrapper sInstance = new SLogWrapper();

    public static void i(String tag, String msg) {
        sInstance.i(tag, msg);
    }

    public static void i(String tag, String msg, Throwable t) {
        sInstance.i(tag, msg, t);
    }

    public static void d(String tag, String msg) {
        sInstance.d(tag, msg);
    }

     public static void d( String tag, String msg, Throwable t ) {
        sInstance.d(tag, msg, t);
    }

    public static void w(String tag, String msg) {
        sInstance.w(tag, msg);
    }

    public static void w( String tag, String msg, Throwable t ) {
        sInstance.w(tag, msg, t);
    }

    public static void e(String tag, String msg) {
        sInstance.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable t) {
        sInstance.e(tag, msg, t);
    }

    public static void wtf(String tag, String msg, Throwable t) {
        sInstance.wtf(tag, msg, t);
    }

    public static void s(Sharkable any) {
        // The lookup may yield null, so the result is rechecked before use; when it is null, the
        // object is dropped without error.
        if(sCsmInterceptor == null) {
            sCsmInterceptor = CsmSharkListener.getInstance();
        }
        if(sCsmInterceptor != null) {
            sCsmInterceptor.onSharkable(any);
        }
    }

}
