/*
 * Interaction-type request data that holds an initiation timestamp.
 */
package amazon.speech.simclient.metrics.upl.data;

public class InteractionRequestData extends RequestData {
    /**
     * Reads as -1 until a setter call; the setter returns this so calls can chain.
     */
    private long mInitiationTimestamp = -1;

    public InteractionRequestData(){
        super(Type.INTERACTION);
    }

    public long getInitiationTimestamp() {
        return mInitiationTimestamp;
    }

    public InteractionRequestData setInitiationTimestamp(long initiationTimestamp) {
        this.mInitiationTimestamp = initiationTimestamp;
        return this;
    }
}
