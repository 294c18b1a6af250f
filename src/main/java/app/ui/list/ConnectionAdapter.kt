/*
 * Shows one list row per router message, with a title, vendor, signal icon and traffic rate, and
 * lets the user attach a comment to a device by its MAC. Each bind reads fields from one of two
 * code tables, picked by useV6. It turns the change in the rx+tx byte total since the previous
 * bind of the same index into a rate and caches the new total in lastBytes. Tapping a row, offered
 * only when useV6 is false, opens a dialog. Confirming it sends a load message, and the reply
 * decides whether the save message creates an entry or edits the one whose MAC matches.
 */
package app.ui.list

import android.app.AlertDialog
import android.content.DialogInterface
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.codes.CodeTableA
import app.codes.CodeTableB
import app.codes.CodeTableC
import app.format.formatRate
import app.menu.message.Message
import app.queue.RouterConnection
import app.ui.WlanSetupFragment
import R.FieldFormatter
import app.vendor.VendorLookup
import com.garlevan.android.tikapp.R
import com.garlevan.android.tikapp.activities.MainActivity
import java.util.Vector

class ConnectionAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

	/**
	 * Position n maps straight to items[n], since getItemCount and bindRow both read this vector
	 * directly.
	 */
	val items = Vector<Message>()

	var timeBase = 0L
	/**
	 * The byte change is divided by timeScale / 1000, so 2000 divides it by 2.0 and the default 1
	 * multiplies it by 1000.
	 */
	var timeScale = 1L
	/**
	 * True reads the CodeTableB fields and false the CodeTableC fields; it also decides whether
	 * rows get the comment dialog.
	 */
	var useV6 = false
	/**
	 * Last rx+tx total per message index; an index with no entry has not been bound yet, so its
	 * first rate is 0.
	 */
	private val lastBytes = SparseArray<Long>()

	/**
	 * Passed unchanged to both the load and the save Message.
	 */
	private val attributes = intArrayOf(88, 2)
	private var api: RouterConnection? = null
	private var selection: WlanSetupFragment? = null

	override fun getItemCount(): Int {
		return items.size
	}

	/**
	 * Missing fields fall back to -1 for the interface, an empty MAC, 0 bytes and an empty
	 * comment.
	 */
	fun bindRow(holder: ConnectionHolder, position: Int) {


		val msg =items[position]
		val interfaceNumber = msg.getIntOrDefault(if(useV6) CodeTableB.code09 else CodeTableC.code31, -1)
		val mac = msg.getByteArrayOrDefault(if(useV6) CodeTableB.code07 else CodeTableC.code30, byteArrayOf())
		val bytesRx = msg.getLongOrDefault(if(useV6) CodeTableB.code11 else CodeTableC.code33, 0L)
		val bytesTx = msg.getLongOrDefault(if(useV6) CodeTableB.code12 else CodeTableC.code34, 0L)
		// A missing signal value gives -1 with useV6 and 0 otherwise; both are at least -67, so
		// either shows signal_4.
		val rssi = if(useV6) msg.getIntOrDefault(CodeTableB.code10, -1) else msg.getIntOrDefault(CodeTableC.code32, 0)
		val comment = msg.getStringOrDefault(CodeTableA.STRING_ATTR_3, "")
		holder.also {
			val sum = bytesRx + bytesTx
			val oldSum = lastBytes.get(msg.index, -1L)
			val sumDelta = if(oldSum == -1L) 0L else sum - oldSum

			// Example: the previous total is 1000000, the new one 1500000 and timeScale 2000, so
			// sumDelta is 500000, delta is 250000 and 2000000 goes to formatRate after the ×8.
			val delta = (sumDelta / (timeScale / 1000f)).toLong()
			// Stored after the delta is taken, so the next bind of this index compares against
			// this total.
			lastBytes.put(msg.index, sum)

			val transferSpeed = formatRate(delta * 8, true)
			with(FieldFormatter) {
				// Falls back to the formatted MAC when no comment is set.
				val title = if (comment.isEmpty()) formatMacAddress(mac) else comment
				it.titleText.text = title
				val vendor = VendorLookup.instance.lookupVendor(holder.background.context, mac)
				// Every row gets the same value, read from selection's config; while selection is
				// null the text is set to null.
				it.infoText.text = selection?.getConfig()?.getStringOrDefault(CodeTableC.code07, "")
				it.trafficText.text = transferSpeed
				// Visibility is set in both branches because a recycled holder may still carry
				// GONE from another row.
				if(vendor.isEmpty())
					it.vendorText.visibility = View.GONE
				else {
					it.vendorText.visibility = View.VISIBLE
					it.vendorText.text = vendor
				}

				// Example: -75 fails -67 and -70 but passes -80, giving signal_2; anything below
				// -90 gets signal_0.
				if (rssi >= -67)
					it.leftImage.setImageResource(R.drawable.signal_4)
				else if (rssi >= -70)
					it.leftImage.setImageResource(R.drawable.signal_3)
				else if (rssi >= -80)
					it.leftImage.setImageResource(R.drawable.signal_2)
				else if (rssi >= -90)
					it.leftImage.setImageResource(R.drawable.signal_1)
				else it.leftImage.setImageResource(R.drawable.signal_0)


				if(!useV6) {
					it.background.setOnClickListener {
						// Captures this bind's comment, MAC and interface number for the dialog
						// and the later save.
						showCommentDialog(comment, this@ConnectionAdapter, mac, interfaceNumber, it)
					}
				}
			}
		}
	}

	/**
	 * Looks up the client_item views once per inflated row, so each bind only sets values.
	 */
	inner class ConnectionHolder(view: View) : RecyclerView.ViewHolder(view) {
		val background: LinearLayout = itemView.findViewById(R.id.background)
		val titleText: TextView = itemView.findViewById(R.id.titleText)
		val infoText: TextView = itemView.findViewById(R.id.infoText)
		val trafficText: TextView = itemView.findViewById(R.id.trafficText)
		val vendorText: TextView = itemView.findViewById(R.id.vendorText)
		val leftImage: ImageView = itemView.findViewById(R.id.leftImage)

	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ConnectionHolder {
		val inflate = LayoutInflater.from(parent.context).inflate(R.layout.client_item, parent, false)
		return ConnectionHolder(inflate)
	}

	override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
		// The cast holds because onCreateViewHolder only creates ConnectionHolder.
		bindRow(holder as ConnectionHolder, position)
	}

	fun setApi(api: RouterConnection?) {
		this.api = api
	}

	/**
	 * An empty comment switches the title and button to the add wording; otherwise the dialog uses
	 * edit and save.
	 */
	private fun showCommentDialog(comment: String, connectionAdapter: ConnectionAdapter, mac: ByteArray, interfaceNumber: Int, view: View) {
		val builder = AlertDialog.Builder(view.context, R.style.DialogTheme)
		val l = LinearLayout(view.context)
		val text = EditText(view.context)
		text.setText(comment)
		// Padding scales with screen density; a density of 2.0 gives 32 px.
		val p = (16 * MainActivity.density).toInt()
		l.setPadding(p, p, p, p)
		l.addView(text)
		builder.setView(l)
		// -1 and -2 are MATCH_PARENT and WRAP_CONTENT, and one LayoutParams object is shared by
		// both views.
		LinearLayout.LayoutParams(-1, -2).let { l.layoutParams = it; text.layoutParams = it }
		var confirmResId = R.string.save
		if (comment.isEmpty()) {
			builder.setTitle(R.string.add_comment)
			confirmResId = R.string.add
		}
		else
			builder.setTitle(R.string.edit_comment)
		builder.setPositiveButton(confirmResId
		) { dialog, which ->
				onCommentConfirmed(connectionAdapter, mac, text, interfaceNumber, dialog, which)
			}
		// Cancel has no listener, so it only dismisses the dialog.
		builder.setNegativeButton(R.string.cancel, null)
		builder.show()
	}

	/**
	 * Nothing is saved yet: the reply to the load message carries the entries that saveComment
	 * searches. With a null api nothing is sent and the typed text is dropped.
	 */
	private fun onCommentConfirmed(connectionAdapter: ConnectionAdapter, mac: ByteArray, text: EditText, interfaceNumber: Int, dialog: DialogInterface?, which: Int) {
		// fetch the existing entries first to find one for this MAC
		val loadMsg = Message(true, 16646148, connectionAdapter.attributes)
		connectionAdapter.api?.sendAsync(loadMsg) {
			saveComment(mac, this@ConnectionAdapter, text, interfaceNumber, it)
		}
	}

	/**
	 * The EditText is read when the load reply arrives, not when the button was pressed.
	 */
	private fun saveComment(mac: ByteArray, connectionAdapter: ConnectionAdapter, text: EditText, interfaceNumber: Int, resp: Message) {
		// Compares MAC bytes by content; when nothing matches, id is -1.
		val id = resp.stdObjects.firstOrNull { it.getByteArrayOrDefault(CodeTableC.code35, byteArrayOf()).contentEquals(mac) }?.index ?: -1
		val newId = if (id == -1) true else false

		// Starts as a new entry carrying the comment, MAC, signal bounds, interface and two flags
		// set to true.
		Message(true, 16646149, connectionAdapter.attributes).apply {
			setField(CodeTableA.STRING_ATTR_3, text.text.toString())
			setField(CodeTableC.code35, mac)
			// signal range -120..120
			setField(CodeTableC.code49, -120)
			setField(CodeTableC.code50, 120)
			setField(CodeTableC.code38, interfaceNumber)
			setBooleanField(CodeTableC.code36, true) 
			setBooleanField(CodeTableC.code37, true)
			// an entry for this MAC exists: change that one instead
			if(!newId) {
				// Example: a match at index 5 turns this message into type 16646147 with index 5,
				// keeping every field set above.
				type = 16646147
				index = id
			}
			connectionAdapter.api?.sendAsync(this) {
				onCommentSaved(it)
			}
		}
	}

	private fun onCommentSaved(it: Message) {

	}


}
