package com.ellelia.api.tool;

/**
 * Hands a tool's output to the outputs chained to it under a name, such as "raw".
 */
public interface IOutputManager {
	boolean runOutput(String name, IToolInput input, IToolContext context);
}
