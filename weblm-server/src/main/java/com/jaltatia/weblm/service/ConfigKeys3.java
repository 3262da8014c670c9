package com.jaltatia.weblm.service;

public interface ConfigKeys3 
	{
		public static final String displayName = "DisplayName";
		public static final String enterpriseConfiguration = "EnterpriseConfiguration";
		public static final String masterWebLm = "MasterWebLM";
		public static final String name = "Name";
		public static final String description = "Description";
		public static final String ipAddress = "IPAddress";
		public static final String hostId = "HostID";
		public static final String defaultLogin = "DefaultLogin";
		public static final String notification = "Notification";
		public static final String smtp = "SMTP";
		public static final String recipient = "Recipient";
		public static final String periodic = "Periodic";
		public static final String schedule = "Schedule";
}
