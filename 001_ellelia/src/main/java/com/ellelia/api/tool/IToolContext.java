package com.ellelia.api.tool;

/**
 * What the host hands a tool for one run.
 */
public interface IToolContext {
	ICustomToolConfiguration getConfiguration();

	void report(String message);

	IOutputManager getOutputManager();
}
