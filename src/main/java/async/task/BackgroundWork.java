package async.task;

/**
 * Work that runs off the UI thread (see TaskRunner); its result or error goes to a
 * ResultCallback on the UI thread.
 */
public interface BackgroundWork<T> {
	T doWork() throws Exception;
}
