// Stands in for the analytics library's e-commerce Transaction and its builders. The stand-in
// Tracker sends nothing, so the values given are not kept.
package com.google.analytics.tracking.android;

public class Transaction {

	public void addItem(Item item) {
	}

	public static class Builder {

		public Builder(String orderId, long totalCostInMicros) {
		}

		public Builder setAffiliation(String affiliation) {
			return this;
		}

		public Builder setTotalTaxInMicros(long totalTaxInMicros) {
			return this;
		}

		public Builder setShippingCostInMicros(long shippingCostInMicros) {
			return this;
		}

		public Transaction build() {
			return new Transaction();
		}
	}

	public static class Item {

		public static class Builder {

			public Builder(String sku, String name, long priceInMicros, long quantity) {
			}

			public Builder setProductCategory(String productCategory) {
				return this;
			}

			public Item build() {
				return new Item();
			}
		}
	}
}
