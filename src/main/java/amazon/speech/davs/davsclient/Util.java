package amazon.speech.davs.davsclient;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/**
 * Shared methods for DAVS library.
 */
public class Util {
    /** Leave STORAGE_BUFFER_BYTES bytes free on disk by default */
    private static final int STORAGE_BUFFER_BYTES = 10 * 1024; // 10 KiB

    /**
     * Determine if there is enough space on disk to place this file. This only looks at the internal
     * memory on the device.
     *
     * @param bytes The number of bytes for an operation.
     * @return True if there is enough space to store this many bytes on disk.
     */
    public static boolean enoughSpaceOnDisk(long bytes) {
        // Zero and negative sizes are rejected here instead of being treated as always fitting.
        if (bytes <= 0L) {
            throw new IllegalArgumentException("bytes must be positive");
        }

        final long availableMem = getAvailableInternalMemorySize();
        // Strict less-than, so the request must fit inside the space that is left after the
        // reserve. When free space is below the reserve, the available value is negative and every
        // request fails.
        return bytes < availableMem;
    }

    /**
     * Get the available memory.
     * @return long : available space on internal memory.
     */
    public static long getAvailableInternalMemorySize() {
        final File path = Environment.getExternalStorageDirectory();
        final StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSizeLong();
        long availableBlocks = stat.getAvailableBlocksLong();

        // Example: 100 free blocks of 4096 bytes gives 409600 - 10240 = 399360 bytes. The result
        // goes negative when less than 10 KiB is free.
        return ((availableBlocks * blockSize) - STORAGE_BUFFER_BYTES);
    }

    /**
     * Null check an object.
     * @param object : object to check.
     * @param name : String name
     */
    public static void nullCheck(Object object, String name) {
        if (object == null)  {
            throw new IllegalArgumentException(name + " cannot be null");
        }
    }

}
