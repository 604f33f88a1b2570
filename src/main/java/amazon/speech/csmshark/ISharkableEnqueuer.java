/*
 * Declares calls to start and stop recording and to fetch Sharkable items for a span given in
 * milliseconds.
 */
package amazon.speech.csmshark;

import java.util.Collection;

public interface ISharkableEnqueuer {
	public void startRecording();
	public void stopRecording();
	public Collection<Sharkable> getSharkables(int msecs);
}
