package com.ellelia.api;

/**
 * An event that the host application reports or hands to listeners.
 */
public interface IEvent {
}
