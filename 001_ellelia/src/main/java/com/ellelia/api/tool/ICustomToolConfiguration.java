package com.ellelia.api.tool;

/**
 * The settings of a custom tool.
 */
public interface ICustomToolConfiguration {
	String getString(String key);
}
