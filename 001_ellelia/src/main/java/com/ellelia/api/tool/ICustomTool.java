package com.ellelia.api.tool;

/**
 * A tool that the host runs with its settings and an input.
 */
public interface ICustomTool {
	boolean execute(IToolInput input, IToolContext context) throws CustomToolException, InterruptedException;

	boolean acceptsInput(IToolInput input, ICustomToolConfiguration settings);

	boolean isValidConfig(ICustomToolConfiguration settings);
}
