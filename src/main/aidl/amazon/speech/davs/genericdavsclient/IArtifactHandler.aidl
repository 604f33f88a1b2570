package amazon.speech.davs.genericdavsclient;

import amazon.speech.davs.genericdavsclient.ArtifactRequest;
import amazon.speech.davs.genericdavsclient.IDavsCacheCheckCallback;
import amazon.speech.davs.genericdavsclient.IDavsDownloadCallback;

/**
 * The generic DAVS service's binder.
 */
interface IArtifactHandler {
    String registerArtifact(in ArtifactRequest artifactRequest, IDavsDownloadCallback downloadCallback,
            IDavsCacheCheckCallback cachecheckCallback, int priority, IBinder binder, String processName);

    int deregisterArtifact(String artifactIdentifier);

    String downloadOnce(in ArtifactRequest artifactRequest, IDavsDownloadCallback downloadCallback,
            IDavsCacheCheckCallback cachecheckCallback, int priority, IBinder binder, String processName);
}
