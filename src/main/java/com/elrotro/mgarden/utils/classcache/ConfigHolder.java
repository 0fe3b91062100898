/*
 * Lazily created process-wide holder for one CourseCategory, which stays null until setConfig
 * stores it; the class lock guards only creation of the instance.
 */
package com.elrotro.mgarden.utils.classcache;

public class ConfigHolder {
	static ConfigHolder instance;
	ClassManager.CourseCategory config;

	public static ConfigHolder getInstance() {
		synchronized (ConfigHolder.class) {
			if (instance == null) {
				instance = new ConfigHolder();
			}
		}
		return instance;
	}

	public ClassManager.CourseCategory getConfig() {
		return config;
	}

	public void setConfig(ClassManager.CourseCategory config) {
		this.config = config;
	}
}
