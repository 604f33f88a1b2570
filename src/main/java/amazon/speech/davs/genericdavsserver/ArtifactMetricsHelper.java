package amazon.speech.davs.genericdavsserver;

import amazon.speech.davs.genericdavsclient.DavsArtifactAction;
import amazon.speech.davs.genericdavsclient.Util;

/**
 * Class to hold metrics information of the {@link ArtifactHandlerServer}
 */
public class ArtifactMetricsHelper {
    //Total number of artifacts serviced by register or download once requests
    private long mTotalArtifactsServiced = 0;
    //Heap Info of the running process
    private String mHeapInfo;
    //Thread count of the service
    private int mActiveThreads = 0;
    /**
     * Holds the action of the most recent update only.
     */
    private DavsArtifactAction mDavsArtifactAction;

    public ArtifactMetricsHelper(final String heapInfo) {
        mHeapInfo = heapInfo;
    }

    /**
     * Method to populate the metrics information of the Artifact
     *
     * @param artifactChange takes states of the artifacts
     * @param heapInfo       data of the Heap status of the service
     * @param activeThreads  number of active threads for the service
     */
    public void setArtifactMetrics(DavsArtifactAction artifactChange, String heapInfo, int activeThreads) {
        // Null arguments are rejected before any field changes.
        Util.nullCheck(artifactChange, "DavsArtifactAction");
        Util.nullCheck(heapInfo, "heapInfo");
        mDavsArtifactAction = artifactChange;
        //if the request is register or download once, then we service
        //a new artifact hence increase the count by 1
        if(artifactChange == DavsArtifactAction.ARTIFACT_REGISTER  || artifactChange == DavsArtifactAction.DOWNLOAD_ONCE) {
            // This total never decreases. Repeated registrations of an existing key are counted
            // again, and deregistration does not subtract.
            mTotalArtifactsServiced++;
        }
        // The server passes the number of registered artifacts here.
        mActiveThreads = activeThreads;
        mHeapInfo = heapInfo;
    }
    //Getters for the artifact metrics
    public String getHeapInfo() {
        return mHeapInfo;
    }

    public int getActiveThreads() {
        return mActiveThreads;
    }

    public long getTotalArtifactsServiced() {
        return mTotalArtifactsServiced;
    }

    public DavsArtifactAction getDavsArtifactAction() {
        return mDavsArtifactAction;
    }
}
