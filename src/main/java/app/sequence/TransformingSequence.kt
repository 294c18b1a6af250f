/*
 * Lazily maps each element of the wrapped sequence through the transformer as it is pulled, and
 * each iterator() call starts a fresh pass over the source.
 */
package app.sequence

class TransformingSequence<T, R>(private val sequence: Sequence<T>, private val transformer: (T) -> R) : Sequence<R> {
    override fun iterator(): Iterator<R> {
        return object : Iterator<R> {
            private val source = sequence.iterator()
            override fun hasNext(): Boolean {
                return source.hasNext()
            }

            override fun next(): R {
                return transformer.invoke(source.next())
            }
        }
    }
}
