/*
 * Lists the sort orders for media items, each tied to a fixed integer; asInteger gives that
 * integer, and fromInteger maps it back and throws IllegalArgumentException for any integer with
 * no matching order.
 */
package com.daltevo.media;

public enum MediaItemSortOrder
{
  NameAscending(0),
  NameDescending(1),
  SizeDescending(2),
  SizeAscending(3),
  LastModifiedAscending(4),
  LastModifiedDescending(5);
  
  private int value;
  
  private MediaItemSortOrder(int value)
  {
    this.value = value;
  }

  public int asInteger()
  {
    return value;
  }

  public static MediaItemSortOrder fromInteger(int intValue)
  {
    for (MediaItemSortOrder sortOrder : MediaItemSortOrder.values())
    {
      if (sortOrder.asInteger() == intValue)
      {
        return sortOrder;
      }
    }
    throw new IllegalArgumentException("Invalid argument.");
  }
}
