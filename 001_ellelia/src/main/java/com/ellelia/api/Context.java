package com.ellelia.api;

/**
 * A context of the host application, such as a test or a scenario.
 */
public interface Context {
}
