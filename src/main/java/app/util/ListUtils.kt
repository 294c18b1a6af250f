package app.util

/** List helpers that change a list in place. */
object ListUtils {

    /** Removes the first [count] elements, or all of them when there are fewer. */
    fun <T> drop(list: MutableList<T>, count: Int) {
        list.subList(0, minOf(count, list.size)).clear()
    }

    fun <T> sortWith(list: MutableList<T>, comparator: Comparator<in T>) {
        list.sortWith(comparator)
    }
}
