package app.touch;

/** An adapter whose rows DragCallback lets the user drag to another place or swipe away. */
public interface ItemTouchAdapter {

    /** The row at position was swiped away. */
    void onItemDismissed(int position);

    /** Whether a long press starts a drag now. */
    boolean isDragEnabled();

    /** The dragged row moves from oldPosition to newPosition; false refuses the move. */
    boolean moveItem(int oldPosition, int newPosition);

    /** The dragged row was let go: the moves made during the drag are kept (written off the main thread). */
    default void commitChangesAsync() {
    }
}
