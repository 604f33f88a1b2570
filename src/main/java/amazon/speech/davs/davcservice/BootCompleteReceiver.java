/*
 * Runs on the boot-completed broadcast to start DavsClientService and GenericDavsService, then
 * empty this package's folder under the secured storage path. Other broadcasts do nothing, and
 * null arguments are logged as an error.
 */
package amazon.speech.davs.davcservice;

import amazon.speech.util.DebugUtil;
import amazon.speech.util.Log;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.File;

/**
 * Initializes system when device powers on.
 */
public class BootCompleteReceiver extends BroadcastReceiver {
    private static final String TAG = DebugUtil.getTag(DebugUtil.Module.DAVS, BootCompleteReceiver.class);
    private static final boolean DEBUG = DebugUtil.getShouldDebug(DebugUtil.Module.DAVS);

    /**
     * Initializes DavsClientService and GenericDavsService.
     *
     * @param context
     * @param intent
     */
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) {
            Log.e(TAG, "Invalid onReceive parameters, aborting");
            return;
        }


        // Only the boot action acts, and both services are started before the stored files are
        // cleared.
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            if (DEBUG) {
                Log.d(TAG, "Starting DavsClientService and GenericDavsService");
            }

            // start the DavsClientService
            Intent davsClientServiceStartIntent = new Intent(context, DavsClientService.class);
            context.startService(davsClientServiceStartIntent);

            // start the GenericDavsService
            Intent davsServiceStartIntent = new Intent(context, GenericDavsService.class);
            context.startService(davsServiceStartIntent);

            //Clear the stored files if any
            File f = new File(FILE_PATH + context.getPackageName());
            Log.d(TAG, "deleting contents of stored files");
            // Removes the folder's files and subfolders but keeps the folder; a missing folder
            // lists as null, so nothing happens.
            GenericDavsService.deleteContents(f);

        }
    }

    /**
     * The package name is appended directly, so the trailing slash supplies the separator.
     */
    private static final String FILE_PATH = "/data/securedStorageLocation/";


}
