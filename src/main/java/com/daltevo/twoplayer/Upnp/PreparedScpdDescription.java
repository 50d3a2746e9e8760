/*
 * Turns a parsed service description into name-keyed lookup tables. State variables are stored by
 * name, and actions become PreparedScpdAction objects. Each action argument gets a
 * PreparedScpdArgument converter built from its related state variable's data type. All the work
 * happens in the constructor; the accessors only read the tables. State variables must be indexed
 * before actions, because every action argument is resolved through that table.
 */
package com.daltevo.twoplayer.Upnp;

import com.daltevo.twoplayer.Log;

import java.util.Hashtable;

public class PreparedScpdDescription
{
	Hashtable<String, UpnpScpdStateVariable> scpdStateVariables;
	Hashtable<String, PreparedScpdAction> scpdActions;
	
	public PreparedScpdDescription (UpnpScpdDescription scpdDescription)
	{
		if (scpdActions == null)
		{
			scpdStateVariables = new Hashtable<String, UpnpScpdStateVariable>();
			scpdActions = new Hashtable<String, PreparedScpdAction>();
			
			// build action and statevariable tables.
			for (UpnpScpdStateVariable stateVariable : scpdDescription.stateVariables)
				scpdStateVariables.put(stateVariable.name, stateVariable);
			
			// Each action is prepared inside its own try block, so a bad action is logged and left
			// out of the table while the others are still added; callers then see it as
			// unsupported.
			for (UpnpScpdAction scpdAction : scpdDescription.actions)
			{
				try
				{
				    PreparedScpdAction action = new PreparedScpdAction();
				    action.name = scpdAction.name;
				    action.arguments = new PreparedScpdArgument[scpdAction.arguments.length];
				    
				    for (int i = 0; i < action.arguments.length; i++)
				    {
				        UpnpScpdActionArgument scpdArgument = scpdAction.arguments[i];
				        UpnpScpdStateVariable scpdVariable = scpdStateVariables.get(scpdArgument.relatedStateVariable);
				        
				        // An unknown related state variable, or a data type the converter rejects,
				        // drops the whole action, not just this argument.
				        if (scpdVariable == null)
	                        throw new UpnpException(String.format("relatedStateVariable %s not found.", scpdArgument.relatedStateVariable));
	                    
                        PreparedScpdArgument argument = new PreparedScpdArgument(scpdVariable.dataType);
                        action.arguments[i] = argument;
	                    argument.name = scpdArgument.name;
	                    argument.direction = scpdArgument.direction;
				    }

				    // Hashtable rejects null keys, so a nameless action is turned into a logged
				    // error here instead of failing inside put.
				    if (action.name == null)
				        throw new Exception("Invalid action name.");
	                
					// If two actions share a name, the later one replaces the earlier one.
					scpdActions.put(action.name, action);
				}
				catch (Exception ex)
				{
					Log.error(String.format("Invalid action in Service Control action '%s'.", scpdAction.name), ex);
				}
			}
		}
	}
	
	/**
	 * These return null or false for unknown names.
	 */
	public UpnpScpdStateVariable getStateVariable(String name) { return scpdStateVariables.get(name); }
	public PreparedScpdAction getAction(String myActionName) { return scpdActions.get(myActionName); }
	public boolean supportsAction(String actionName) { return scpdActions.containsKey(actionName); }
}
