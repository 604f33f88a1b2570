/*
 * A value holder whose only state, the record's type, is fixed at construction and read back
 * through getType.
 */
package amazon.speech.simclient.metrics.upl.data;

/**
 * A metrics record of one type.
 */
public class RequestData {
    /**
     * The kinds of metrics records.
     */
    public enum Type {
        INTERACTION
    }

    private final Type mType;

    public RequestData(Type type) {
        mType = type;
    }

    public Type getType() {
        return mType;
    }
}
