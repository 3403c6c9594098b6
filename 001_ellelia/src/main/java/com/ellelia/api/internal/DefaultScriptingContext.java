/*
 * Implements a scripting context whose only state is a HashMap of named objects. The clear, get,
 * put and getKeys methods read and write that map, and the project flag on the overloads is
 * ignored, so every overload uses the same map. Context navigation, data-source access, variable
 * access and reporting return null, false or zero, or do nothing.
 */
package com.ellelia.api.internal;

import com.ellelia.api.Context;
import com.ellelia.api.IEvent;
import com.ellelia.api.ScriptingContext;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DefaultScriptingContext implements ScriptingContext {

	/**
	 * Created empty in the constructor and never replaced, so a context starts with no keys.
	 */
	private Map<String, Object> _map;
	
	public DefaultScriptingContext() {
		_map = new HashMap<String, Object>();
	}

	public Context getContext(String paramValue) {
		//nothing to do
		return null;
	}

	public Context getContextContaining(String paramValue) {
		//nothing to do
		return null;
	}
	
	public String getContextName() {
		//nothing to do
		return null;
	}

	public String getContextType() {
		//nothing to do
		return null;
	}
	
	public Context getNamedContext(String paramValue) {
		//nothing to do
		return null;
	}

	public Context getParentContext() {
		return null;
	}

	public void clear() {
		_map.clear();
	}

	public Object get(String key) {
		return _map.get(key);
	}

	/**
	 * inProject does not select a separate scope, so this returns exactly what get(key) returns.
	 */
	public Object get(String key, boolean inProject) {
		return _map.get(key);
	}

	/**
	 * The iterator comes straight from the map's key set, so putting a key while iterating can
	 * cause a ConcurrentModificationException.
	 */
	public Iterator<String> getKeys() {
		return _map.keySet().iterator();
	}

	public Object put(String key, Object value) {
		return _map.put(key, value);
	}

	/**
	 * Returns the previous value for the key, or null if there was none, as HashMap.put does.
	 */
	public Object put(String key, Object value, boolean inProject) {
		return _map.put(key, value);
	}

	public String getEnvironmentVariableValue(String variableName) {
		return null;
	}

	public String getValue(String dataSourceName, String columnName)
			throws IOException {
		return null;
	}

	public List<String> getValues(String dataSourceName, String columnName)
			throws IOException {
		return null;
	}

	public void report(String message) {
		//nothing to do
	}

	public void report(String type, String message) {
		//nothing to do
	}

	public void report(IEvent event) {
		//nothing to do
	}

	public void reportEvent(String type, String name, String message) {
		// nothing to do
	}

	public void reportEvent(String type, String message) {
		// nothing to do
	}

	public String getValue(String variableName) {
		return null;
	}

	/**
	 * Variables are not stored; setValue always reports failure, and getValue returns null.
	 */
	public boolean setValue(String variableName, String value) {
		return false;
	}

	public File getAbsolutePathFile(String relativePath) {
		return null;
	}

	public Map<String, String> getGeneratedDataSourceValues() {
		return null;
	}

	/**
	 * Always row zero, because data sources are not read.
	 */
	public int getDataSourceRowIndex() {
		return 0;
	}

}
