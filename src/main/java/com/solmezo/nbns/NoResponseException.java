/*
 * API exception always tagged ErrorCode.NoResponse, with a default message or one the caller
 * supplies.
 */
package com.solmezo.nbns;

public class NoResponseException extends NetbiosApiException
{

    public NoResponseException()
    {
        super("No reponse.", ErrorCode.NoResponse);
    }

    public NoResponseException(String message)
    {
        super(message, ErrorCode.NoResponse);
    }

}
