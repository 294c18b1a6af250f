/*
 * Holds one device's identity as read from a Message: load copies the message index into address,
 * and the name, lock flag, description, user id and MAC bytes from their fields, and macHex
 * renders the MAC through FieldFormatter. The no-argument constructor keeps the defaults, -1 for
 * address and userId.
 */
package app.device

import app.codes.NovaValue as Nova
import app.codes.NovaKc
import app.menu.message.Message
import R.FieldFormatter

class DeviceInfo {
    private var locked = false
    var address = -1
    var name = ""
    private var description = ""
    private var macBytes = byteArrayOf(0,0,0,0,0,0)
    private var channels = arrayListOf<Any>()
    private var groups = arrayListOf<Any>()
    var userId = -1

    val mac : ByteArray
        get() = macBytes
    val macHex : String
        get() = FieldFormatter.formatMacAddress(macBytes)

    constructor()

    constructor(dev: Message) {
        load(dev)
    }

    fun setMac(mac: ByteArray) {
        mac.also { macBytes = it }
    }

    fun load(dev: Message) {
        address = dev.getIndex()
        name = dev.findField(Nova.STD_NAME).toString()
        locked = dev.findField(Nova.BOOL_ATTR_4).bool
        description = dev.findField(Nova.STD_DESCR).toString()
        userId = dev.findField(NovaKc.USER_ID).int.toInt()
        macBytes = dev.findField(NovaKc.MAC).bytes
    }

}
