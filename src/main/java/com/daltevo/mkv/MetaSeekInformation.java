/*
 * Declares an empty class with no fields or methods.
 */
package com.daltevo.mkv;

public class MetaSeekInformation
{
}
