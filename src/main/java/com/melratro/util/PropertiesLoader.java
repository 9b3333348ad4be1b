/*
 * Loads the settings file from the classpath once, on first use of the class, into a shared
 * Properties that getProperty reads; a missing or unreadable file fails class initialisation,
 * which callers see as ExceptionInInitializerError.
 */
package com.melratro.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads the settings file mcp.properties from the classpath.
 */
public class PropertiesLoader {
	private static final String FILE = "mcp.properties";
	private static final Properties props = new Properties();

	static {
		try (InputStream in = PropertiesLoader.class.getClassLoader().getResourceAsStream(FILE)) {
			if (in == null) {
				throw new IllegalStateException(FILE + " not found on the classpath");
			}
			props.load(in);
		} catch (IOException e) {
			throw new IllegalStateException("cannot read " + FILE, e);
		}
	}

	public static String getProperty(String key) {
		return props.getProperty(key);
	}
}
