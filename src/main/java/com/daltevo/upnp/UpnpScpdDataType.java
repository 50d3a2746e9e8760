package com.daltevo.upnp;

/**
 * SCPD data types. The trailing comments name the SCPD type text or describe the type. UnknownType
 * stands for any type text not in this list.
 */
public enum UpnpScpdDataType
{
    UnknownType,            // something not in the list.
    StringType,             // string
    UI1Type,                // ui1
    UI2Type,                // ui2
    UI4Type,                // ui4
    I1Type,                 // 1 Byte Integer
    I2Type,                 // 2 Byte Integer
    I4Type,                 // 4 Byte Integer
    IntType,
    R4Type,                 // 4 Byte Float
    R8Type,                 // 8 Byte Float
    NumberType,
    Fixed14_4Type,
    FloatType,
    CharType,               // One Character String
    DateType,               // Full Date
    DateTimeType,           // Timestamp Without Timezone
    DateTimeTzType,         // Timestamp With Timezone
    TimeType,               // Time Without Date And Timezone
    TimeTzType,             // Time With Timezone
    BooleanType,            // Yes Or No
    BinBase64Type,          // base64 Encoded Binary Data
    BinHexType,             // hexBinary Encoded Binary Data
    UriType,
    UuidType
}
