package com.ellelia.api.loadtest.output;

/**
 * The output of a load test that the facade's QoS checks read.
 */
public interface LoadTestOutput {
}
