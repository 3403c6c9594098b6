/*
 * Looks up a raw configuration value by its string id.
 */
package com.ellelia.soavirt.util;

public interface IConfigAdapter {
    String getValue(String id);
}
