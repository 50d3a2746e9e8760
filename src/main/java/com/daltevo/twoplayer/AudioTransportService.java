/*
 * Subclasses AVTransportService without adding or overriding any member.
 */
package com.daltevo.twoplayer;

public class AudioTransportService extends AVTransportService
{

}
