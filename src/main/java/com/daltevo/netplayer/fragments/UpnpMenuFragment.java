/*
 * Empty public class, with no fields, constructors or methods declared.
 */
package com.daltevo.netplayer.fragments;

public class UpnpMenuFragment
{
}
