/*
 * Boots a DeviceHost and checks what BootCompleteReceiver leaves behind. Both services must start
 * in order, DavsClientService then GenericDavsService, and the package's secured storage folder
 * must be kept but emptied of a planted file. A second test delivers an unrelated broadcast
 * straight to the receiver and checks that nothing is started.
 */
package amazon.speech.davs.davcservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;

import davsexample.DeviceHost;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BootCompleteReceiverTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void bootStartsBothServicesAndEmptiesTheSecuredFolder() throws Exception {
        DeviceHost host = new DeviceHost(mFolder.getRoot(), DeviceHost.US_PFM, 100000);
        // The folder name ends with the app's package name. The nested file shows that the
        // clean-up reaches below the top level.
        File secured = new File("/data/securedStorageLocation/" + host.app.getPackageName());
        File leftOver = new File(secured, "wakeword/old.bin");
        leftOver.getParentFile().mkdirs();
        Files.write(leftOver.toPath(), new byte[] {1, 2, 3});

        List<Service> started = host.boot();

        assertEquals(2, started.size());
        assertTrue(started.get(0) instanceof DavsClientService);
        assertTrue(started.get(1) instanceof GenericDavsService);
        assertTrue(secured.isDirectory());
        assertEquals(0, secured.listFiles().length);
    }

    @Test
    public void otherActionsAreIgnored() throws Exception {
        DeviceHost host = new DeviceHost(mFolder.getRoot(), DeviceHost.US_PFM, 100000);
        new BootCompleteReceiver().onReceive(host.app, new Intent(Intent.ACTION_SCREEN_ON));
        // getNextStartedService returns null when no startService call was recorded.
        assertNull(shadowOf(host.app).getNextStartedService());
    }
}
