/*
 * Adds nothing of its own and inherits every operation from HoneycombPlatformUtilities unchanged.
 */
package com.daltevo.common;

public class IcsPlatformUtilities extends HoneycombPlatformUtilities
{
}
