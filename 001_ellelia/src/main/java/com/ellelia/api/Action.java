package com.ellelia.api;

/**
 * An action of the host application, looked up by path through the facade.
 */
public interface Action {
}
