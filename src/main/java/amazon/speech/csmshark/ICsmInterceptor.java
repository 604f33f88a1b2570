/*
 * One call per sharkable; the implementation decides whether to keep it.
 */
package amazon.speech.csmshark;

/**
 * Receives the sharkables that Log.s hands on.
 */
public interface ICsmInterceptor {
    void onSharkable(Sharkable sharkable);
}
