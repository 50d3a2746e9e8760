/*
 * Holds one action's name and its prepared arguments, with lookup by argument name and a count of
 * output arguments.
 */
package com.daltevo.upnp;

public class PreparedScpdAction {
	String name;
	PreparedScpdArgument[] arguments;

	public String getName() {
		return this.name;
	}

	public void setArguments(PreparedScpdArgument[] arguments) {
		this.arguments = arguments;
	}
	
	/**
	 * Linear search that returns the first argument with that name, or null.
	 */
	public PreparedScpdArgument getArgument(String name) {
		for(PreparedScpdArgument arg : arguments)
			if(arg.name.equals(name))
				return arg;
		
		return null;
	}
	
	public PreparedScpdArgument[] getArguments() {
		return arguments;
	}
	
	public int getNumberOfOutParameters() {
		int count = 0;
		
		for(int i=0; i<arguments.length; i++) {
			if(arguments[i].direction == UpnpScpdActionArgumentDirection.Out)
				count++;
		}
		
		return count;
	}
}
