/*
 * Tool input whose whole content is offered as one string.
 */
package com.ellelia.api.tool;

/**
 * Text input.
 */
public interface ITextInput extends IToolInput {
	String getString();
}
