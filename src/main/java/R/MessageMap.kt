package R

import android.util.SparseArray
import androidx.core.util.valueIterator

/**
 * Карта сообщений — обёртка над SparseArray<MessageItem>,
 * ключ — [MessageItem.sourceId].
 *
 * MessageMap является Cloneable — можно копировать.
 *
 * @see MessageItem — элемент карты
 */
class MessageMap : Cloneable {
    /** Хранилище MessageItem (ключ=id, значение=MessageItem) */
    private val items: SparseArray<MessageItem> = SparseArray()

    /**
     * Добавить элемент в карту.
     *
     * @param lm элемент для добавления
     */
    fun add(lm: MessageItem) {
        // Keys are sourceId, so adding an item with an existing id replaces the earlier item.
        // size() counts distinct ids.
        items.put(lm.sourceId, lm)
    }

    /**
     * Получить элемент по позиции (индексу в SparseArray).
     *
     * @param position позиция (0, 1, 2, ...)
     * @return MessageItem или null
     */
    fun getAt(position: Int): MessageItem? {
        // SparseArray keeps keys in ascending order, so position is the rank of the id, not the
        // insertion order. For ids 7, 3 and 5, position 0 gives id 3.
        val keyAt = items.keyAt(position)
        return if (items.indexOfKey(keyAt) >= 0) {
            items[keyAt]
        } else {
            null
        }
    }

    /**
     * Получить элемент по ID (messageId).
     *
     * @param messageId ID сообщения
     * @return MessageItem или null
     */
    operator fun get(messageId: Int): MessageItem? {
        // Returns null for an id that was never added or was removed.
        return items.get(messageId, null)
    }

    /**
     * Клонировать карту.
     *
     * Создаёт новый MessageMap с теми же элементами (сами элементы не копируются).
     *
     * @return новый MessageMap
     */
    public override fun clone(): Any {
        // The copy is shallow: both maps hold the same MessageItem instances. A later add or
        // remove on one map does not affect the other.
        val clone = MessageMap()
        for (item in items.valueIterator()) {
            clone.add(item)
        }
        return clone
    }

    /**
     * Получить размер карты.
     *
     * @return количество элементов
     */
    fun size(): Int = items.size()

    /**
     * Удалить элемент по ID.
     *
     * @param messageId ID сообщения
     */
    fun remove(messageId: Int) {
        // Removing an id that is not present leaves the map unchanged.
        items.remove(messageId)
    }
}
