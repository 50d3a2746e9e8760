/*
 * Direction of an SCPD action argument: In or Out.
 */
package com.daltevo.upnp;

public enum UpnpScpdActionArgumentDirection
{
    In,
    Out
}
