package com.daltevo.upnp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The evented state of a hosted service, which subscriptions watch.
 * <p>A service whose SCPD has a LastChange variable (or that names its LastChange variables) is
 * evented through LastChange: its state is the named variables, or else every variable of the
 * SCPD except LastChange and the A_ARG_TYPE_ argument types. Any other service is evented per
 * variable, with the variables its SCPD marks sendEvents.
 * <p>setValue publishes a change to the observers at once; setLastChangeValue only records it,
 * and notifyChanged publishes what was recorded.
 */
public class UpnpEventState {
	/**
	 * An evented variable: its name and the extra attributes (e.g. channel="Master") written
	 * with it in a LastChange event.
	 */
	public static class StateVariable {
		private final String name;
		private volatile String extraAttributes;

		StateVariable(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public String getExtraAttributes() {
			return extraAttributes;
		}
	}

	public interface Observer {
		/**
		 * @param state the variables, as getStateVariableNames returns them
		 * @param values a fresh array of their values, index for index
		 */
		void onChange(StateVariable[] state, String[] values);
	}

	private final PreparedScpdDescription scpdDescription;
	private final StateVariable[] stateVariables;
	private final HashMap<String, Integer> indexes = new HashMap<String, Integer>();
	private final String[] values;
	private final boolean lastChangeSemantics;
	private volatile String lastChangeEventNamespace;
	private final CopyOnWriteArrayList<Observer> observers = new CopyOnWriteArrayList<Observer>();

	public UpnpEventState(PreparedScpdDescription scpdDescription, String[] lastChangeStateVariables) {
		this.scpdDescription = scpdDescription;
		String[] names;
		if (lastChangeStateVariables != null) {
			names = lastChangeStateVariables;
			lastChangeSemantics = true;
		}
		else if (scpdDescription.getStateVariable("LastChange") != null) {
			ArrayList<String> list = new ArrayList<String>();
			for (UpnpScpdStateVariable v : scpdDescription.getStateVariables())
				if (!v.name.equals("LastChange") && !v.name.startsWith("A_ARG_TYPE_"))
					list.add(v.name);
			names = list.toArray(new String[list.size()]);
			lastChangeSemantics = true;
		}
		else {
			names = scpdDescription.getEventedStateVariableNames();
			lastChangeSemantics = false;
		}
		stateVariables = new StateVariable[names.length];
		values = new String[names.length];
		for (int i = 0; i < names.length; i++) {
			stateVariables[i] = new StateVariable(names[i]);
			indexes.put(names[i], i);
		}
	}

	public static String BooleanToString(boolean value) {
		return value ? "1" : "0";
	}

	public boolean isLastChangeSemantics() {
		return lastChangeSemantics;
	}

	public String getLastChangeEventNamespace() {
		return lastChangeEventNamespace;
	}

	public void setLastChangeEventNamespace(String namespace) {
		lastChangeEventNamespace = namespace;
	}

	public StateVariable[] getStateVariableNames() {
		return stateVariables;
	}

	private int indexOf(String name) {
		Integer index = indexes.get(name);
		if (index == null)
			throw new IllegalArgumentException("Not an evented state variable: " + name);
		return index;
	}

	/**
	 * The current value of a state variable. A variable of the SCPD that is not evented gives its
	 * default value.
	 * @throws IllegalArgumentException if the service has no such variable
	 */
	public synchronized String getValue(String name) {
		Integer index = indexes.get(name);
		if (index != null)
			return values[index];
		UpnpScpdStateVariable v = scpdDescription.getStateVariable(name);
		if (v == null)
			throw new IllegalArgumentException("No such state variable: " + name);
		return v.defaultValue;
	}

	/**
	 * Copy the current values into the array given (a new one if it is null or of another
	 * length) and return it.
	 */
	public synchronized String[] getState(String[] result) {
		if (result == null || result.length != values.length)
			result = new String[values.length];
		System.arraycopy(values, 0, result, 0, values.length);
		return result;
	}

	public void setValue(String name, String value) {
		if (record(name, null, false, value))
			notifyChanged();
	}

	public void setValue(String name, int value) {
		setValue(name, Integer.toString(value));
	}

	public void setValue(String name, String extraAttributes, String value) {
		if (record(name, extraAttributes, true, value))
			notifyChanged();
	}

	public void setValue(String name, String extraAttributes, int value) {
		setValue(name, extraAttributes, Integer.toString(value));
	}

	public void setLastChangeValue(String name, String value) {
		record(name, null, false, value);
	}

	public void setLastChangeValue(String name, int value) {
		record(name, null, false, Integer.toString(value));
	}

	private synchronized boolean record(String name, String extraAttributes, boolean setAttributes, String value) {
		int index = indexOf(name);
		if (setAttributes)
			stateVariables[index].extraAttributes = extraAttributes;
		String old = values[index];
		values[index] = value;
		return old == null ? value != null : !old.equals(value);
	}

	/**
	 * Hand the current state to every observer.
	 */
	public void notifyChanged() {
		String[] snapshot = getState(null);
		for (Observer observer : observers)
			observer.onChange(stateVariables, snapshot);
	}

	public void addObserver(Observer observer) {
		observers.addIfAbsent(observer);
	}

	public void removeObserver(Observer observer) {
		observers.remove(observer);
	}
}
