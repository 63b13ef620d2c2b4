/*
 * Describes one selectable sort choice with its ordered field-and-direction pairs.
 */
package com.melmevik.Serko.api;

import java.util.List;

public class SortOption {
    public String key;
    public String name;
    public boolean isSelected;
    public List<SortOrder> sortOrders;
}
