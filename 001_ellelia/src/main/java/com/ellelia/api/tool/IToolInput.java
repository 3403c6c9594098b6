package com.ellelia.api.tool;

/**
 * The input that the host hands a tool; its kinds extend this type.
 */
public interface IToolInput {
}
