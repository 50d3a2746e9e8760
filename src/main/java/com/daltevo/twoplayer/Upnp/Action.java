/*
 * Callback whose run receives a result of type T.
 */
package com.daltevo.twoplayer.Upnp;

public abstract class Action <T>
{
    public abstract void run(T result);
}
