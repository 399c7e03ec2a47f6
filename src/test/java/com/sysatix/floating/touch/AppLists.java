package com.sysatix.floating.touch;

/**
 * FloatingApp fills its app and shortcut lists on a thread of its own at each start; tests that
 * read or change those lists wait for it first.
 */
final class AppLists {
	static void awaitLoaded() throws InterruptedException {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getClass().getEnclosingClass() == FloatingApp.class) {
				t.join();
			}
		}
	}
}
