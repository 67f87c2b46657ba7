package com.sromku.simple.fb;

/**
 * Stand-in for the Simple Facebook library (com.sromku.simple.fb) on the Facebook SDK, which can't be had
 * here: the app id, namespace and permissions of the login.
 */
public class SimpleFacebookConfiguration {

	String appId, namespace;
	Permission[] permissions;

	public static class Builder {

		private final SimpleFacebookConfiguration configuration = new SimpleFacebookConfiguration();

		public Builder setAppId(String appId) {
			configuration.appId = appId;
			return this;
		}

		public Builder setNamespace(String namespace) {
			configuration.namespace = namespace;
			return this;
		}

		public Builder setPermissions(Permission[] permissions) {
			configuration.permissions = permissions;
			return this;
		}

		public SimpleFacebookConfiguration build() {
			return configuration;
		}
	}
}
