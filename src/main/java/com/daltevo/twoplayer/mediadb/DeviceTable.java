/*
 * Declares an empty public class DeviceTable with no fields or methods.
 */
package com.daltevo.twoplayer.mediadb;

public class DeviceTable {
}
