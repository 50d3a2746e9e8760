/*
 * Abstract base for DIDL entries: subclasses set the class string and must produce a cache key
 * from a base URI.
 */
package com.daltevo.didl;

public abstract class DidlObject
{
	String didlClass;
	
	protected void setDidlClass(String classKey)
	{
		didlClass = classKey;
	}
	
	public String getDidlClass()
	{
		return didlClass;
	}
	
	public abstract String makeCacheKey(String baseURI);
}
