package com.veldevan.aftermarket.app.view.expandable_recycler_view;

import java.util.List;

/**
 * A parent row of ExpandableRecyclerAdapter and the child items shown under it when expanded.
 */
public interface ParentListItem {

    List<?> getChildItemList();

    boolean isInitiallyExpanded();
}
