/*
 * Declares an empty public class with no fields or methods.
 */
package com.daltevo.twoplayer;

public class Flavor {
}
