/**
 * Implemented by objects that take the reports of an HttpDownloader: the event and its value.
 */
public interface ProgressListener
{
	void onProgress(int event, int value);
}
