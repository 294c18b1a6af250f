package R

import app.codes.NovaValue as Nova
import app.menu.ConfigGroup as NameMap
import app.menu.message.Message

/**
 * Обёртка над [Message] — метаданные для списка.
 *
 * MessageItem НЕ копирует данные Message, а ссылается на них.
 *
 * @param msg исходное сообщение роутера
 * @param cmap карта маппинга имён
 *
 * @see Message — исходное сообщение
 * @see NameMap — карта маппинга
 */
class MessageItem(
    msg: Message,
    cmap: NameMap
) {
    /** Исходное сообщение роутера (ссылка, не копия) */
    val messageSource: Message = msg

    /** То же исходное сообщение */
    val source: Message
        get() = messageSource

    /** The object's index on the router when wrapped (objects of a listing carry no message id) */
    val sourceId: Int = msg.index

    /** Позиция в списке */
    private var index: Int = -1

    /** Порядок сортировки */
    private var order: Int = -1

    /**
     * Карта маппинга имён.
     * При непустом значении [cmap] строится через [ConfigSession.resolveVisible].
     */
    val recordMap: NameMap? =
        if (cmap.getTypeOn().isNotEmpty()) ConfigSession.resolveVisible(cmap, msg) else cmap

    /**
     * Название сообщения: из [recordMap], иначе поле [Nova.STD_NAME] сообщения.
     */
    val name: String
        get() = recordMap?.getLabelFor(source) ?: source.get(Nova.STD_NAME, "")

    // ═══════════════════════════════════════════════════════
    // GETTERS / SETTERS (мутабельные)
    // ═══════════════════════════════════════════════════════

    fun getIndex(): Int = index

    /**
     * Установить позицию в списке.
     *
     * @param index индекс (0, 1, 2, ...)
     */
    fun setIndex(index: Int) {
        // There is no range check. -1 means the position has not been set.
        this.index = index
    }

    /**
     * This is -1 until setOrder is called.
     */
    fun getOrder(): Int = order

    /**
     * Установить порядок сортировки.
     *
     * @param order порядок (0, 1, 2, ...)
     */
    fun setOrder(order: Int) {
        // The value is stored as given. The order is not checked against other items.
        this.order = order
    }
}
