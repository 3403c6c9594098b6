package com.ellelia.api;

/**
 * A named hook of the host application.
 */
public interface Hook {
}
