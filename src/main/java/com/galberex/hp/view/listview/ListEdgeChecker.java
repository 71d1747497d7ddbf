package com.galberex.hp.view.listview;

/**
 * A list that can tell whether it is scrolled to its first or last row.
 */
public interface ListEdgeChecker {

    boolean isAtBottom();

    boolean isAtTop();
}
