/*
 * Declares no methods, so implementing it adds no required members.
 */
package com.daltevo.netplayer;

public interface PlaybarHostListener
{
}
