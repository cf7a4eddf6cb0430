/*
 * Single callback for a row tap or long press, carrying the row's item and position.
 */
package adapter;

/**
 * Row tap of the alarm and news lists.
 */
public interface ItemClickListener {
    void onItemClick(Object item, int position, boolean isLongClick);
}
