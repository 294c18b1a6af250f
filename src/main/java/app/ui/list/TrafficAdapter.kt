/*
 * Shows one list row per router message, reading its fields from CodeTableD. Each row shows a
 * title, vendor, signal icon, a bandwidth string and a rate taken from the rx+tx byte change since
 * the previous bind of the same index. Tapping any row opens a comment dialog. Confirming it sends
 * a load message, and the reply decides whether the save message adds an entry for the MAC or
 * edits the matching one. Sends go through api and are skipped while it is null.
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
import app.codes.CodeTableD
import app.format.formatRate
import app.menu.message.Message
import app.queue.RouterConnection
import R.FieldFormatter
import app.vendor.VendorLookup
import com.garlevan.android.tikapp.R
import com.garlevan.android.tikapp.activities.MainActivity
import java.util.Vector

class TrafficAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

	/**
	 * Position n maps straight to items[n] for both getItemCount and bindRow.
	 */
	val items = Vector<Message>()

	var timeBase = 0L
	/**
	 * The rate divides the byte change by timeScale / 1000, so 4000 divides it by 4.0.
	 */
	var timeScale = 1L
	/**
	 * Previous rx+tx total per message index; the first bind of an index yields a rate of 0.
	 */
	private val lastBytes = SparseArray<Long>()

	/**
	 * Passed unchanged to both the load and the save Message.
	 */
	private val attributes = intArrayOf(88, 161)
	private var api: RouterConnection? = null

	override fun getItemCount(): Int {
		return items.size
	}

	/**
	 * Missing fields fall back to an empty MAC, 0 bytes, signal 0 and empty strings.
	 */
	fun bindRow(holder: TrafficHolder, position: Int) {


		val msg =items[position]
		val mac = msg.getByteArrayOrDefault(CodeTableD.code08, byteArrayOf())
		val bytesRx = msg.getLongOrDefault(CodeTableD.code11, 0L)
		val bytesTx = msg.getLongOrDefault(CodeTableD.code12, 0L)
		val rssi = msg.getIntOrDefault(CodeTableD.code10, 0)
		val comment = msg.getStringOrDefault(CodeTableA.STRING_ATTR_3, "")
		holder.also {
			val sum = bytesRx + bytesTx
			val oldSum = lastBytes.get(msg.index, -1L)
			val sumDelta = if(oldSum == -1L) 0L else sum - oldSum

			// Example: a rise of 400000 bytes with timeScale 4000 gives a delta of 100000, so
			// 800000 goes to formatRate.
			val delta = (sumDelta / (timeScale / 1000f)).toLong()
			// Saved after the delta is taken, so the next bind of this index measures from this
			// total.
			lastBytes.put(msg.index, sum)

			val transferSpeed = formatRate(delta * 8, true)
			val bandwidth = msg.getStringOrDefault(CodeTableD.code13, "")
			with(FieldFormatter) {
				val title = if (comment.isEmpty()) formatMacAddress(mac) else comment
				it.titleText.text = title
			val vendor = VendorLookup.instance.lookupVendor(holder.background.context, mac)
			// Unlike the title, this text comes from the row's own message.
			it.infoText.text = bandwidth
				it.trafficText.text = transferSpeed
				// Both branches set visibility because holders are recycled between rows.
				if(vendor.isEmpty())
					it.vendorText.visibility = View.GONE
				else {
					it.vendorText.visibility = View.VISIBLE
					it.vendorText.text = vendor
				}

				// A missing signal reads as 0 and shows signal_4; -85 passes only the -90 check
				// and shows signal_1.
				if (rssi >= -67)
					it.leftImage.setImageResource(R.drawable.signal_4)
				else if (rssi >= -70)
					it.leftImage.setImageResource(R.drawable.signal_3)
				else if (rssi >= -80)
					it.leftImage.setImageResource(R.drawable.signal_2)
				else if (rssi >= -90)
					it.leftImage.setImageResource(R.drawable.signal_1)
				else it.leftImage.setImageResource(R.drawable.signal_0)


				it.background.setOnClickListener {
					// Set on every bind, so a recycled row opens the dialog with its current
					// comment and MAC.
					showCommentDialog(comment, this@TrafficAdapter, mac, it)
				}
			}
		}
	}

	inner class TrafficHolder(view: View) : RecyclerView.ViewHolder(view) {
		val background: LinearLayout = itemView.findViewById(R.id.background)
		val titleText: TextView = itemView.findViewById(R.id.titleText)
		val infoText: TextView = itemView.findViewById(R.id.infoText)
		val trafficText: TextView = itemView.findViewById(R.id.trafficText)
		val vendorText: TextView = itemView.findViewById(R.id.vendorText)
		val leftImage: ImageView = itemView.findViewById(R.id.leftImage)

	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TrafficHolder {
		val inflate = LayoutInflater.from(parent.context).inflate(R.layout.client_item, parent, false)
		return TrafficHolder(inflate)
	}

	override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
		// Safe to cast because onCreateViewHolder only creates TrafficHolder.
		bindRow(holder as TrafficHolder, position)
	}

	fun setApi(api: RouterConnection?) {
		this.api = api
	}

	private fun showCommentDialog(comment: String, trafficAdapter: TrafficAdapter, mac: ByteArray, view: View) {
		val builder = AlertDialog.Builder(view.context, R.style.DialogTheme)
		val l = LinearLayout(view.context)
		val text = EditText(view.context)
		text.setText(comment)
		// Padding is 16 times the screen density, e.g. 48 px at 3.0.
		val p = (16 * MainActivity.density).toInt()
		l.setPadding(p, p, p, p)
		l.addView(text)
		builder.setView(l)
		// One MATCH_PARENT × WRAP_CONTENT LayoutParams object serves both the layout and the
		// EditText.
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
				onCommentConfirmed(trafficAdapter, mac, text, dialog, which)
			}
		builder.setNegativeButton(R.string.cancel, null)
		builder.show()
	}

	/**
	 * Saving waits for the load reply, which saveComment searches. A null api sends nothing and
	 * the text is lost.
	 */
	private fun onCommentConfirmed(trafficAdapter: TrafficAdapter, mac: ByteArray, text: EditText, dialog: DialogInterface?, which: Int) {
		// fetch the existing entries first to find one for this MAC
		val loadMsg = Message(true, 16646148, trafficAdapter.attributes)
		trafficAdapter.api?.sendAsync(loadMsg) {
			saveComment(mac, this@TrafficAdapter, text, it)
		}
	}

	/**
	 * The comment is read from the EditText when the load reply arrives.
	 */
	private fun saveComment(mac: ByteArray, trafficAdapter: TrafficAdapter, text: EditText, resp: Message) {
		// Byte-wise MAC match against code16 of each returned entry; -1 when none matches.
		val id = resp.stdObjects.firstOrNull { it.getByteArrayOrDefault(CodeTableD.code16, byteArrayOf()).contentEquals(mac) }?.index ?: -1
		val newId = id == -1

		// Carries only the comment and the MAC, so a new entry is created unless a match switches
		// it to an edit.
		Message(true, 16646149, trafficAdapter.attributes).apply {
			setField(CodeTableA.STRING_ATTR_3, text.text.toString())
			setField(CodeTableD.code16, mac)
			// an entry for this MAC exists: change that one instead
			if(!newId) {
				// Example: an entry found at index 3 makes this an edit of index 3 under type
				// 16646147.
				type = 16646147
				index = id
			}
			trafficAdapter.api?.sendAsync(this) {
				onCommentSaved(it)
			}
		}
	}

	private fun onCommentSaved(it: Message) {

	}


}
