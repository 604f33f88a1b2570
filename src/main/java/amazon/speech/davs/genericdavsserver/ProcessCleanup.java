package amazon.speech.davs.genericdavsserver;

/**
 * Allows a specific Process to be cleaned up
 */
interface ProcessCleanup {

    /**
     * Called with a process name; implementations decide what cleaning it involves.
     */
    void cleanProcess(final String process);
}
