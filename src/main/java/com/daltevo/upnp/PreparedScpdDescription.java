/*
 * Builds lookup tables from a UpnpScpdDescription: state variables by name, the evented state
 * variables and their names, and prepared actions by name. Each action argument gets its converter
 * from the data type of its related state variable. Everything is computed once in the constructor
 * and afterwards only read through the getters. An action with an unknown related state variable
 * or no name is logged and left out, so supportsAction returns false for it.
 */
package com.daltevo.upnp;

import com.daltevo.common.Log;

import java.util.ArrayList;
import java.util.Hashtable;

public class PreparedScpdDescription {
	UpnpScpdStateVariable[] stateVariables;
	Hashtable<String, UpnpScpdStateVariable> scpdStateVariableMap;
	Hashtable<String, PreparedScpdAction> scpdActions;
	UpnpScpdStateVariable[] eventedStateVariables;

	private String[] eventedStateVariableNames;

	public PreparedScpdDescription(UpnpScpdDescription description) {
		if (this.scpdActions == null) {
			this.scpdStateVariableMap = new Hashtable<>();
			this.scpdActions = new Hashtable<>();
			this.stateVariables = description.stateVariables;
			// If two state variables share a name, the later one replaces the earlier in the map,
			// while stateVariables keeps both.
			for(UpnpScpdStateVariable stateVariable : description.stateVariables)
				this.scpdStateVariableMap.put(stateVariable.name, stateVariable);
	
			ArrayList<UpnpScpdStateVariable> eventedStateVariableList = new ArrayList<>();
			for(UpnpScpdStateVariable stateVariable : description.stateVariables)
				if(stateVariable.sendEvents)
					eventedStateVariableList.add(stateVariable);
			
			this.eventedStateVariables = new UpnpScpdStateVariable[eventedStateVariableList.size()];
			// toArray fills the presized array and keeps the description's order.
			this.eventedStateVariables = eventedStateVariableList.toArray(this.eventedStateVariables);
			
			this.eventedStateVariableNames = new String[this.eventedStateVariables.length];
			for(int j=0; j<this.eventedStateVariableNames.length; j++)
				this.eventedStateVariableNames[j] = this.eventedStateVariables[j].name;
			
			// Each action is prepared inside its own try, so a bad action is logged and skipped
			// without stopping the rest.
			for (UpnpScpdAction action : description.actions) {
				try {
					PreparedScpdAction prepped = new PreparedScpdAction();
					prepped.name = action.name;
					PreparedScpdArgument preppedArguments[] = new PreparedScpdArgument[action.arguments.length];
					prepped.arguments = preppedArguments;
	
					for (int i = 0; i < preppedArguments.length; i++) {
						UpnpScpdActionArgument argument = action.arguments[i];
						
						// The argument's data type comes from its related state variable, not from
						// the argument itself.
						UpnpScpdStateVariable relatedStateVariable = scpdStateVariableMap.get(argument.relatedStateVariable);
						if(relatedStateVariable == null)
							throw new UpnpException(String.format("relatedStateVariable %s not found.", argument.relatedStateVariable));
						PreparedScpdArgument preparedArgument = new PreparedScpdArgument(relatedStateVariable.dataType);
						
						if(argument.isDidl)
							preparedArgument.isDidl = true;
						
						preppedArguments[i] = preparedArgument;
						preparedArgument.name = argument.name;
						preparedArgument.direction = argument.direction;
					}
	
					// Checked before put, since Hashtable rejects null keys.
					if (prepped.name == null)
						throw new Exception("Invalid action name.");
	
					// A later action with the same name replaces an earlier one.
					scpdActions.put(prepped.name, prepped);
				} catch (Exception err) {
					Log.error(String.format("Invalid action in Service Control action '%s'.", action.name), err);
				}
			}
		}
	}
	
	UpnpScpdStateVariable[] getStateVariables() {
		return stateVariables;
	}
	
	public UpnpScpdStateVariable getStateVariable(String name) {
		return scpdStateVariableMap.get(name);
	}

	public String[] getEventedStateVariableNames() {
		return eventedStateVariableNames;
	}
	
	public UpnpScpdStateVariable[] getEventedStateVariables() {
		return eventedStateVariables;
	}

	/**
	 * Returns null for an unknown or skipped action.
	 */
	public PreparedScpdAction getAction(String action) {
		return scpdActions.get(action);
	}

	public boolean supportsAction(String action) {
		return scpdActions.containsKey(action);
	}
}
