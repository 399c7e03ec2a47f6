package com.sysatix.floating.touch.billing;

/**
 * The store's answer to one billing call: its response code (0 ok, 1 canceled, 3 billing
 * unavailable, 7 already owned, others failures) and a line for the log.
 */
public class BillingResult {

	private final int response;
	private final String message;

	public BillingResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public int getResponse() {
		return response;
	}

	public boolean isSuccess() {
		// Only 0 is success. Cancellation (1) and already owned (7) count as failures too, so
		// telling them apart needs getResponse.
		return response == BillingHelper.RESPONSE_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return message + " (response " + response + ")";
	}
}
