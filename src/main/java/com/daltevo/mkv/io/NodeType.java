/*
 * Kinds of value an MkvVariant can hold, as chosen by the node id.
 */
package com.daltevo.mkv.io;

public enum NodeType
{
    Unknown,
    Integer,
    UnsignedInteger,
    Float,
    String,
    Date,
    MasterElement,
    Binary,
    Skip,
    Id,
    Uid,
    Block
}
