package amazon.speech.davs.artifactupdaterserver;

/**
 * The R class is used to hold resource IDs.
 */
public final class R {
}
