package app.touch;

/** A row's view holder, told by DragCallback when a drag takes it up and when it lets it go. */
public interface CellCallbacks {

    /** The drag is over and the row is back in place. */
    void onRecycled();

    /** A drag took up this row. */
    void collapseGroup();
}
