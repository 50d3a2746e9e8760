/*
 * Maps each node type to an integer code, with UNKNOWN_NODE_TYPE at -1, and looks up a type by its
 * code.
 */
package com.solmezo.nbns;

public enum NetbiosNodeType {
    B_NODE(0),
    P_NODE(1),
    M_NODE(2),
    H_NODE(3),
    UNKNOWN_NODE_TYPE(-1);
    private int value;
    public int toInt() { return value; }
    private NetbiosNodeType(int value)
    {
        this.value = value;
    }
    /**
     * Searches the constants in order; a code that matches none, such as 4, throws.
     */
    public static NetbiosNodeType fromInt(int value)
    {
        for (NetbiosNodeType t: NetbiosNodeType.values())
        {
            if (t.toInt() == value) return t;
        }
        throw new IllegalArgumentException("Invalid NetbiosNodeType");
    }


}
