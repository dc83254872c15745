package com.firebase.jobdispatcher;

import android.os.Bundle;

/**
 * Stand-in for Firebase JobDispatcher's Job (obfuscated name "p") and its builder, with the
 * builder's one-letter methods as the app calls them.
 */
public class p {

	final Class<? extends w> service;
	final Bundle extras;

	private p(Builder builder) {
		service = builder.service;
		extras = builder.extras;
	}

	public static class Builder {
		private Class<? extends w> service;
		private String tag;
		private Bundle extras;

		Builder() {
		}

		/** setService */
		public Builder a(Class<? extends w> service) {
			this.service = service;
			return this;
		}

		/** setTag */
		public Builder a(String tag) {
			this.tag = tag;
			return this;
		}

		/** setTrigger (the stand-in runs a job at once) */
		public Builder a(C trigger) {
			return this;
		}

		/** setRecurring (the stand-in runs a job once) */
		public Builder a(boolean recurring) {
			return this;
		}

		/** setExtras */
		public Builder a(Bundle extras) {
			this.extras = extras;
			return this;
		}

		/** build */
		public p h() {
			if (service == null || tag == null) {
				throw new IllegalStateException("A job needs a service and a tag");
			}
			return new p(this);
		}
	}
}
