package amazon.speech.csmshark;

/**
 * Marks an object that can be handed to the CSM interceptor through Log.s.
 */
public interface Sharkable {
}
