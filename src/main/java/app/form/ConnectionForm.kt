/*
 * Inflates a connection form and exposes its fields and buttons. It shows or hides the agent row
 * and its button row based on MainActivity.romonEnabled and on whether the agent text is blank.
 * The first init block must run before the property initialisers, because each findViewById reads
 * the view that block sets. The second init sets the starting visibility, installs an empty
 * suggestion adapter and wires a text watcher and the suggestions button. After that,
 * updateSuggestions rebuilds the adapter from neighbor entries and attaches it on the main thread.
 */
package app.form

import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import app.adapter.FilterableListAdapter
import app.group.NeighborInfo
import app.resources.ColorIds
import app.resources.LayoutIds
import app.resources.ViewIds
import com.garlevan.android.tikapp.activities.MainActivity
import com.garlevan.android.tikapp.views.InstantAutoCompleteTextView
import java.util.Vector

class ConnectionForm(inflater: LayoutInflater, name: String) :
    BaseFormItem(inflater, name) {
    /**
     * Kotlin runs initialisers and init blocks in declaration order, so this must come before the
     * lookups below, or each view!! would throw.
     */
    init {
        val tmp = inflater.inflate(LayoutIds.connectionForm, null)
        setView2(tmp)
    }

    val connectToEditText = view!!.findViewById<View>(ViewIds.connectTo) as EditText
    val loginEditText = view!!.findViewById<View>(ViewIds.login) as EditText
    val passwordEditText = view!!.findViewById<View>(ViewIds.password) as EditText
    val noteEditText = view!!.findViewById<View>(ViewIds.note) as EditText
    val connectButton = view!!.findViewById<View>(ViewIds.connectButton) as Button
    val saveButton = view!!.findViewById<View>(ViewIds.saveButton) as Button
    val romonButton = view!!.findViewById<View>(ViewIds.romonButton) as Button
    val romonButtonLayout = view!!.findViewById<View>(ViewIds.romonButtonLayout) as LinearLayout
    val keepPassword = view!!.findViewById<View>(ViewIds.keepPassword) as CheckBox
    private val romonAgentLayout = view!!.findViewById<View>(ViewIds.romonAgentLayout) as LinearLayout
    val romonAgentSuggestions = view!!.findViewById<View>(ViewIds.romonAgentSuggestions) as ImageButton
    val romonAgent = view!!.findViewById<View>(ViewIds.romonAgent) as InstantAutoCompleteTextView

    init {
        updateRomonVisibility()
        updateSuggestions(Vector())
        romonAgent.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                // The button row changes only while the feature and the field are both enabled: it
                // is visible for blank text and gone otherwise. In any other state, visibility is
                // left as it was.
                if (MainActivity.romonEnabled && romonAgent.isEnabled()) {
                    if (editable.toString().isBlank()) {
                        romonButtonLayout.visibility = View.VISIBLE
                        return
                    }
                    romonButtonLayout.visibility =View.GONE
                }
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
        })
        romonAgentSuggestions.setOnClickListener {
            romonAgent.showAllSuggestions()
        }
    }

    /**
     * Only entries with no description and a non-blank display name become suggestions, so an
     * empty vector gives an empty adapter.
     */
    fun updateSuggestions(rbs: Vector<NeighborInfo>) {
        val list = ArrayList<String>()
        for (rb in rbs) {
            if (!rb!!.hasDescription()) {
                val name = rb.displayName
                if (!name.isBlank()) {
                    val address = rb.displayName
                    list.add(address)
                }
            }
        }
        val adapter = FilterableListAdapter(view!!.context, android.R.layout.simple_list_item_1, list)
        if (view?.context != null) {
            adapter.setTextColor(ContextCompat.getColor(view!!.context, ColorIds.suggestionText))
        }
        // The adapter is attached on the main thread
        val runnable = Runnable {
            romonAgent.setAdapter(adapter)
            // A threshold of 1 starts filtering after one typed character.
            romonAgent.setThreshold(1)
        }
        val mainLooper = Looper.getMainLooper()
        Handler(mainLooper).post(runnable)
    }

    /**
     * When enabled, the agent row is shown and the button row appears only if the agent text is
     * blank. When disabled, both are hidden.
     */
    fun updateRomonVisibility() {
        if (MainActivity.romonEnabled) {
            romonAgentLayout.visibility = View.VISIBLE
            if (romonAgent.text.isBlank()) {
                romonButtonLayout.visibility = View.VISIBLE
                return
            }
            romonButtonLayout.visibility = View.GONE
            return
        }
        romonButtonLayout.visibility = View.GONE
        romonAgentLayout.visibility = View.GONE
    }
}
