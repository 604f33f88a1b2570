/*
 * Answers ClientProcessTemplate's hooks for a test thread. Connection changes are printed, each
 * offered artifact's identifier goes to offered and is answered with acceptDownloads, and each
 * finished download's path goes to downloaded. The blocking queues let the test wait for callbacks
 * that arrive on other threads.
 */
package davsexample;

import amazon.speech.davs.genericdavsclient.ClientProcessTemplate;
import amazon.speech.davs.genericdavsclient.VendableArtifact;

import android.content.Context;

import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A client app of the library: it takes every artifact it is offered and queues the paths of
 * the downloaded ones.
 */
public class ExampleClient extends ClientProcessTemplate {
    /**
     * Gets one identifier per offer, whether the offer is accepted or not.
     */
    public final BlockingQueue<String> offered = new LinkedBlockingQueue<>();
    public final BlockingQueue<String> downloaded = new LinkedBlockingQueue<>();
    /**
     * volatile so a change made on the test thread is seen by whichever thread runs
     * OkToDownloadArtifact.
     */
    public volatile boolean acceptDownloads = true;

    public ExampleClient(Context context) {
        super(context);
    }

    @Override
    protected void onDAVSServiceConnected() {
        System.out.println("client: connected to GenericDavsService");
    }

    @Override
    protected void onDAVSServiceDisconnected() {
        System.out.println("client: disconnected from GenericDavsService");
    }

    @Override
    protected boolean OkToDownloadArtifact(VendableArtifact vendableArtifact, long expectedArtifactSize,
                                           HashMap<String, String> callbackParams) {
        System.out.println("client: OkToDownloadArtifact " + vendableArtifact.getIdentifier() + " size "
                + vendableArtifact.getTotalSize() + " bytes to free " + expectedArtifactSize + " -> "
                + acceptDownloads);
        offered.add(vendableArtifact.getIdentifier());
        // The answer is whatever acceptDownloads holds at the moment of the call.
        return acceptDownloads;
    }

    @Override
    protected void onDownloadComplete(VendableArtifact vendableArtifact, String artifactPath,
                                      HashMap<String, String> callbackParams) {
        System.out.println("client: onDownloadComplete " + vendableArtifact.getIdentifier() + " at " + artifactPath);
        // Callers poll this queue with a timeout to wait for completion.
        downloaded.add(artifactPath);
    }
}
