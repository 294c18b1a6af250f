/*
 * Keeps one MessageStore per path, keyed by the path joined with "_", so [3, 1, 7] maps to
 * "3_1_7". A new store gets its name map from the connection's service manager and starts a full
 * load before being cached. The single listener, possibly null, is the one MessageStore.clear
 * notifies.
 */
package app.menu

import app.queue.RouterConnection

class StoreManager(private val connection: RouterConnection) {
    private var stores = HashMap<String, MessageStore>()
    private var listener: StoreListener? = null
    fun getConnection():RouterConnection{
        return connection
    }

    fun getStore(path: IntArray): MessageStore {
        return getStoreUpdating(path, false)
    }

    fun getStoreUpdating(path: IntArray, update: Boolean): MessageStore {
        val key = path.joinToString("_")
        if (stores.containsKey(key)) {
            if (update)
                // Only getStoreUpdating with update true reloads a cached store; getStore never
                // does.
                stores[key]?.refresh()
            return stores[key]!!
        }

        val cmap = connection.getServiceManager().findItemByCapsDefault(*path)
        val store = MessageStore(this, path, cmap)
        store.refresh()
        stores[key] = store

        return store
    }

    fun getListener():StoreListener?{
        return listener
    }

    fun setListener(listener: StoreListener?) {
        this.listener = listener
    }

    interface StoreListener {
        fun onStoreChanged(store: MessageStore)
    }
}
