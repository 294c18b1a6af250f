/*
 * Holds a form item's label, which starts as the name, and a view that only subclasses can set,
 * through setView2.
 */
package app.form

import android.view.LayoutInflater
import android.view.View

abstract class BaseFormItem(inflater: LayoutInflater, name: String) {
    var view: View? = null
        private set
        get(): View? {
            return field
        }

    var label: String = name

    protected fun setView2(view: View?) {
        this.view = view
    }
}
