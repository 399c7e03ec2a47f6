// Stands in for the analytics library's Tracker. Events and transactions are dropped.
package com.google.analytics.tracking.android;

public class Tracker {

	public void sendEvent(String category, String action, String label, Long value) {
	}

	public void sendTransaction(Transaction transaction) {
	}
}
