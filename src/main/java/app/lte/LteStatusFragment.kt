package app.lte

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.view.isVisible
import androidx.fragment.app.Fragment

import com.garlevan.android.tikapp.R

/**
 * Signal readings of the LTE interface: RSRP, RSRQ and SINR for LTE and 5G, signal and level for
 * 3G, and RSSI, channel, tower and location for every kind. The methods may be called off the UI
 * thread; a call before the view exists or without an activity is dropped. Integer.MIN_VALUE marks
 * a reading the router did not report, shown empty. RSRQ and SINR are divided by the scale.
 */
class LteStatusFragment : Fragment() {
    private var lteReadings: View? = null
    private var threeGReadings: View? = null
    private val texts = HashMap<Int, TextView>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.lte_status_fragment, container, false)
        lteReadings = view.findViewById(R.id.lte_readings)
        threeGReadings = view.findViewById(R.id.three_g_readings)
        for (id in intArrayOf(R.id.lte_rsrp, R.id.lte_rsrq, R.id.lte_sinr, R.id.lte_signal, R.id.lte_level,
                R.id.lte_rssi, R.id.lte_channel, R.id.lte_tower, R.id.lte_location)) {
            texts[id] = view.findViewById(id)
        }
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        lteReadings = null
        threeGReadings = null
        texts.clear()
    }

    fun updateStatus(rsrp: Int, rsrq: Int, rssi: Int, channel: Int, signal: Int, level: Int, dataScale: Float,
                     sinr: Int, tower: Int, location: Int) {
        activity?.runOnUiThread {
            show(R.id.lte_rsrp, R.string.lte_rsrp, rsrp, 1f)
            show(R.id.lte_rsrq, R.string.lte_rsrq, rsrq, dataScale)
            show(R.id.lte_sinr, R.string.lte_sinr, sinr, dataScale)
            show(R.id.lte_rssi, R.string.lte_rssi, rssi, 1f)
            show(R.id.lte_signal, R.string.lte_signal, signal, 1f)
            show(R.id.lte_level, R.string.lte_level, level, 1f)
            show(R.id.lte_channel, R.string.lte_channel, channel, 1f)
            show(R.id.lte_tower, R.string.lte_tower, tower, 1f)
            show(R.id.lte_location, R.string.lte_location, location, 1f)
        }
    }

    fun showLte() = showReadings(lte = true, threeG = false)

    fun showThreeG() = showReadings(lte = false, threeG = true)

    fun showNonLte() = showReadings(lte = false, threeG = false)

    private fun showReadings(lte: Boolean, threeG: Boolean) {
        activity?.runOnUiThread {
            lteReadings?.isVisible = lte
            threeGReadings?.isVisible = threeG
        }
    }

    private fun show(viewId: Int, format: Int, value: Int, scale: Float) {
        val text = texts[viewId] ?: return
        text.text = when {
            value == Integer.MIN_VALUE -> ""
            scale == 1f -> getString(format, value.toString())
            else -> getString(format, (value / scale).toString())
        }
    }
}
