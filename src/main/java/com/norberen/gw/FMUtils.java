package com.norberen.gw;

import freemarker.template.Configuration;

/**
 * The one FreeMarker configuration, loading the templates from the root of the classpath.
 */
public class FMUtils {

	private static final Configuration config = new Configuration(Configuration.VERSION_2_3_34);

	static {
		config.setClassForTemplateLoading(FMUtils.class, "/");
	}

	public static Configuration getConfig() {
		return config;
	}

}
