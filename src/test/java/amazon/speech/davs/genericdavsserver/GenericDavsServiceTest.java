package amazon.speech.davs.genericdavsserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import amazon.speech.davs.genericdavsclient.ArtifactRequest;
import amazon.speech.davs.genericdavsclient.DavsServiceInfo;
import amazon.speech.davs.genericdavsclient.DavsVersion;

import android.os.Bundle;

import davsexample.DeviceHost;
import davsexample.ExampleClient;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GenericDavsServiceTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void registeredArtifactReachesTheClient() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        File model = new File(mFolder.getRoot(), "wakeword/alexa/model.bin");
        model.getParentFile().mkdirs();
        byte[] bytes = "model bytes".getBytes();
        Files.write(model.toPath(), bytes);
        DeviceHost host = new DeviceHost(mFolder.getRoot(), DeviceHost.US_PFM, 100000);
        host.boot();
        host.route(DavsServiceInfo.createDavsServiceBindIntent());
        ExampleClient client = new ExampleClient(host.app);
        host.idle();
        assertTrue(client.getIsDavsClientConnected());

        Bundle options = new Bundle();
        options.putString("should_download_immediately", "true");
        client.registerArtifactWithDavs(new ArtifactRequest("wakeword", "alexa", new Bundle(), options,
                DavsVersion.V2), "ww", new HashMap<>());

        String path = client.downloaded.poll(20, TimeUnit.SECONDS);
        assertArrayEquals(bytes, Files.readAllBytes(new File(path).toPath()));
    }
}
