package app.view

import android.content.Context
import androidx.appcompat.app.AlertDialog
import app.resources.ResourceIdGroup

/**
 * A list of countries to pick one from; the listener gets the picked country's code.
 */
class CountryDialog(private val context: Context) {
    private val names = ArrayList<String>()
    private val codes = ArrayList<Int>()
    private var listener: CountryPickable? = null

    fun addCountry(name: String, code: Int) {
        names.add(name)
        codes.add(code)
    }

    fun setOnCountryPickListener(listener: CountryPickable) {
        this.listener = listener
    }

    fun show() {
        AlertDialog.Builder(context, ResourceIdGroup.dialogTheme)
            .setItems(names.toTypedArray()) { dialog, which ->
                listener?.onCountryPicked(codes[which])
                dialog.dismiss()
            }
            .show()
    }
}
