package amazon.speech.davs.davcservice;

/**
 * The R class is used to hold resource IDs.
 */
public final class R {

    /**
     * Resource ID values class.
     */
    public static final class string {
        /**
         * Resource ID value for the service's name.
         */
        public static final int service_name = 2130837504;
    }

    public static final class attr {
    }

}
