/*
 * Both methods key off the module's enum name, so the tag prefix and the debug switch share one
 * string, e.g. SIM for every SIM class.
 */
package amazon.speech.util;

/**
 * Log tags and debug switches shared by the speech modules.
 */
public class DebugUtil {
    /**
     * The module a class belongs to; its name starts every tag of that module.
     */
    public enum Module {
        DAVS,
        WW,
        SIM
    }

    /**
     * Builds the log tag of a class, e.g. "DAVS_DavsClient".
     */
    public static String getTag(Module module, Class<?> cls) {
        // getSimpleName drops the package, so two classes of one module with the same simple name
        // share a tag.
        return module.name() + "_" + cls.getSimpleName();
    }

    /**
     * Debug logging of a module is on when its name is loggable at DEBUG, e.g. after
     * "setprop log.tag.DAVS DEBUG" on the device.
     */
    public static boolean getShouldDebug(Module module) {
        return android.util.Log.isLoggable(module.name(), android.util.Log.DEBUG);
    }
}
