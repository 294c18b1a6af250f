/*
 * Caches the messages of one path under integer keys, each stored with a display name worked out
 * when it is put, and starts loads over the manager's connection. getMessage answers at once with
 * a placeholder for a missing key and requests the data: a full fetch when the store is empty, a
 * single-key request otherwise. load queues one-shot callbacks that clear() runs and drops, and
 * touch() and clear() set and reset the deadline read by isFresh(). The methods that read or write
 * the map directly are synchronized on the store.
 */
package app.menu

import android.util.SparseArray
import androidx.core.util.keyIterator
import androidx.core.util.valueIterator
import app.codes.NovaValue as Nova
import R.ConfigSession
import app.menu.message.Message
import app.menu.ConfigGroup as NameMap

/**
 * path is passed unchanged to every connection request this store makes.
 */
class MessageStore (private val manager:StoreManager, private val path: IntArray, private val cmap: NameMap){

    /**
     * Epoch milliseconds after which isFresh() turns false; 0 keeps the store stale until touch()
     * sets a deadline.
     */
    private var expiresAt : Long = 0

    //SparseArray is a key=>value storage like HashMap but without object boxing
    private val store: SparseArray<Pair<String, Message>> = SparseArray()
    /**
     * Callbacks handed to load(); each runs once at the next clear() and is then removed.
     */
    private val listeners:MutableList<Listener> = ArrayList()

    fun getCmap():NameMap{
        return cmap
    }

    /**
     * The pair caches nameOf(msg) as computed now; getNames reuses it and recomputes only when it
     * is empty.
     */
    @Synchronized fun put(key:Int, msg: Message){
        store.put(key, Pair(nameOf(msg),msg))
    }

    /**
     * Builds a key-to-name map. With values and parent both given, each message is resolved
     * against cmap, skipped unless the predicate of values accepts it, and named by its root name,
     * or its STD_NAME field when that is empty. When values or parent is null and parents is null
     * or empty, the cached name is used.
     */
    @Synchronized fun getNames(values: ValueSet?, parents:ArrayList<*>?, parent:FormField?):SparseArray<String>{
        var names:SparseArray<String> = SparseArray()
        var ks = store.keyIterator()
        while(ks.hasNext()){
            val key = ks.nextInt()
            val lt = store.get(key)
            val msg = lt.second


            if((values != null && parent != null) || !parents.isNullOrEmpty()){
                var item = ConfigSession.fromResolved(msg, cmap, true)

                if(values!= null && parent != null){

                    // A trivial predicate accepts everything, so matchesItem is not called.
                    if(!values.getPredicateValue().isTrivial()){
                        if(!values.getPredicateValue().matchesItem(manager.getConnection().getServiceManager(), parent, item)){
                            continue
                        }
                    }

                    if(item.getRootName().length == 0){
                        names.put(key, msg.get(Nova.STD_NAME,""))
                    } else {
                        names.put(key, item.getRootName())
                    }
                }
            } else if(lt.first.length == 0){
                names.put(key, nameOf(msg))
            } else {
                names.put(key, lt.first)
            }
        }

        return names
    }
    /**
     * Returns the key whose cached name equals name, then retries with recomputed names, and -1
     * when neither pass finds it.
     */
    @Synchronized fun findKey(name:String):Int{
        var ks = store.keyIterator()
        while(ks.hasNext()){
            val key = ks.nextInt()
            val lt = store.get(key)

            if(lt.first == name){
                return key
            }
        }

        // Cached names can be empty, so this pass recomputes each name through getName, keyed by
        // the message's own getIndex().
        for(i in getMessages()){
            var key = i.getIndex()
            if(getName(key) == name){
                return key
            }
        }

        return -1
    }

    //Always returns fallback if key not set
    @Synchronized fun getMessage(key:Int):Message{
        var msg: Message? = null

        if (store.indexOfKey(key) >= 0) {
            msg = store.get(key)?.second
            return msg ?: Message()
        }

        // With nothing stored yet, the placeholder is inserted and the whole path is fetched
        // through refresh() instead of this key alone.
        if (store.size() == 0) {
            if (key == 0)
                store.put(key, Pair("",
                    Message().setField(Nova.STD_NAME,"")))
            else
                store.put(key, Pair("unknown",
                    Message().setField(Nova.STD_NAME,"unknown")))

            refresh()
            msg = store.get(key)?.second
            return msg ?: Message()
        }

        // Key 0 gets a placeholder with an empty name, any other key one named "unknown". It stays
        // in the map, so later calls for the key return it without another request until put
        // replaces it.
        if (key == 0)
            store.put(key, Pair("",
                Message().setField(Nova.STD_NAME,"")))
        else
            store.put(key, Pair("unknown",
                Message().setField(Nova.STD_NAME,"unknown")))

        requestLoad(key)
        msg = store.get(key)?.second
        return msg ?: Message()
    }

    @Synchronized fun getMessages():Collection<Message>{
        var ms:ArrayList<Message> = ArrayList()

        val valueIterator = store.valueIterator()
        while(valueIterator.hasNext()) {
            ms.add(valueIterator.next().second)
        }

        return ms
    }

    /**
     * Goes through getMessage, so an absent key gets a placeholder and starts a load; the name is
     * recomputed, not read from the cache.
     */
    fun getName(key:Int):String{
        return nameOf(getMessage(key))
    }

    /**
     * The cmap label wins; an empty label falls back to the message's STD_NAME field.
     */
    fun nameOf(msg:Message):String{
        var label = cmap.getLabelFor(msg)
        if (label.length == 0)
            label = msg.get(Nova.STD_NAME,"")

        return label
    }

    fun isFresh(): Boolean {
        return expiresAt > System.currentTimeMillis()
    }

    fun refresh() {
        load(null)
    }

    fun requestLoad(key:Int){
        manager.getConnection().sendGetWithFlags(this, path, cmap.effectiveRowCount, key)
    }

    fun load(callback: Listener?) {
        if (callback != null)
            listeners.add(callback)

        manager.getConnection().fetchPath(this, path, cmap.effectiveRowCount)
    }

    /**
     * Resets freshness, notifies the manager's listener, then runs each queued callback once
     * before emptying the list.
     */
    fun clear() {
        expiresAt = 0
        manager.getListener()?.onStoreChanged(this)

        for(it in listeners){
            it.onLoaded(this)
        }
        listeners.clear()
    }

    fun touch() {
        // The store stays fresh for ttl, 1000 ms, from now.
        expiresAt = System.currentTimeMillis() + ttl
    }

    interface Listener{
        fun onLoaded(store: MessageStore)
    }

    companion object{
        private val ttl:Long = 1000L
    }

}
