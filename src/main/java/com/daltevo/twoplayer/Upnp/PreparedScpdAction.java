/*
 * Pairs an SCPD action name with its prepared arguments.
 */
package com.daltevo.twoplayer.Upnp;

public class PreparedScpdAction
{
    String name;
    PreparedScpdArgument[] arguments;

    public String getName()
    {
        return name;
    }

    public PreparedScpdArgument[] getArguments()
    {
        return arguments;
    }

    public int getNumberOfOutParameters()
    {
        int result = 0;
        // Counts the arguments whose direction is Out, so arguments must be set first; directions
        // In, Out, Out give 2.
        for (int i = 0; i < arguments.length; i++)
        {
            if (arguments[i].direction == UpnpScpdActionArgumentDirection.Out)
                result++;
        }
        return result;
    }
}
