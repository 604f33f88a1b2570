/*
 * Static helpers. The null and empty checks throw IllegalArgumentException naming the argument,
 * and the disk helpers pass straight to the davsclient Util.
 */
package amazon.speech.davs.genericdavsclient;

/**
 * Shared checks of the generic DAVS client and server.
 */
public class Util {
    /**
     * @return the object, so a checked argument can be passed on in the same expression
     * @throws IllegalArgumentException when the object is null
     */
    public static <T> T nullCheck(T object, String name) {
        if (object == null) {
            throw new IllegalArgumentException(name + " cannot be null");
        }
        return object;
    }

    /**
     * @throws IllegalArgumentException when the string is null or empty
     */
    public static void emptyStringCheck(String string, String name) {
        // A null string fails with "cannot be null" and an empty one with "cannot be empty"; a
        // string of only spaces passes.
        nullCheck(string, name);
        if (string.isEmpty()) {
            throw new IllegalArgumentException(name + " cannot be empty");
        }
    }

    /**
     * @return the process's heap use, e.g. "used=1024KB free=512KB max=65536KB"
     */
    public static String heapInfo() {
        Runtime runtime = Runtime.getRuntime();
        // Each figure is divided by 1024 separately, with truncation. Total 2097152 and free
        // 1048576 bytes give free=1024KB and used=2048-1024=1024KB. maxMemory reports
        // Long.MAX_VALUE when the JVM has no limit.
        long free = runtime.freeMemory() / 1024;
        return "used=" + (runtime.totalMemory() / 1024 - free) + "KB free=" + free + "KB max="
                + runtime.maxMemory() / 1024 + "KB";
    }

    /**
     * @see amazon.speech.davs.davsclient.Util#enoughSpaceOnDisk(long)
     */
    public static boolean enoughSpaceOnDisk(long bytes) {
        return amazon.speech.davs.davsclient.Util.enoughSpaceOnDisk(bytes);
    }

    /**
     * @return the free bytes on the device's storage, less the reserve that is left free
     */
    public static long getAvailableInternalMemorySize() {
        return amazon.speech.davs.davsclient.Util.getAvailableInternalMemorySize();
    }
}
