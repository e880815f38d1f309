package de.obvovex.async;

import android.os.AsyncTask;

/**
 * Wraps an AsyncTask so that callers start it through the Launcher, which runs it on the thread
 * pool rather than on the serial executor.
 */
public abstract class PlatformDependentTask {
	private final AsyncTask<Void, Void, Boolean> task;

	public PlatformDependentTask(AsyncTask<Void, Void, Boolean> task) {
		this.task = task;
	}

	public static class Launcher {
		public static void startPlatformDependentTask(PlatformDependentTask platformTask) {
			// Pool tasks may run at the same time. An AsyncTask can only be executed once, so a
			// second start throws.
			platformTask.task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
}
