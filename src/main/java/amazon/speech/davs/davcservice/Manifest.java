/*
 * Holds two permission name strings as constants in the nested permission class.
 */
package amazon.speech.davs.davcservice;

public final class Manifest {
    public static final class permission {
        public static final String UPDATE_ARTIFACTS = "amazon.speech.permission.UPDATE_ARTIFACTS";

        public static final String DAVS = "amazon.speech.permission.DAVS";
    }
}
