/*
 * Holds a list of named annotations, each with a time, a value and a hide flag, plus an optional
 * model field whose presence hasModel reports.
 */
package app.menu

class Chart(name: String): FormField(name) {
    class Annotation(val name: String) {
        private var hidden = false
        var time: String = ""
        var value: String = ""
        fun hide() {
            hidden = true
        }
    }

    val annotations = ArrayList<Annotation>()
    fun addAnnotation(curve: Annotation) {
        annotations.add(curve)
    }

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super.clone()
    }

    private var model: FormField? = null
    fun setModel(model: FormField) {
        this.model = model
    }
    /**
     * True once setModel has been called; nothing here sets the model back to null.
     */
    fun hasModel(): Boolean = model != null
}
