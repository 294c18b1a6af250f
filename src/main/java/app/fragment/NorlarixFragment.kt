package app.fragment

import android.os.Bundle
import android.util.Log
import app.menu.ColorTheme
import app.queue.RouterConnection
import com.garlevan.android.tikapp.activities.NorlarixActivity

/**
 * Базовый фрагмент приложения.
 *
 * Предоставляет привязку к [NorlarixActivity] и подключение [RouterConnection].
 */
abstract class NorlarixFragment : BaseFragment() {

    companion object

    // ═══════════════════════════════════════════════════════
    // ПОЛЯ
    // ═══════════════════════════════════════════════════════

    /**
     * Подключение к роутеру — [RouterConnection].
     * Может быть null, если Activity его не предоставила.
     * Устанавливается в [onCreate] из Activity.
     */
    var connection: RouterConnection? = null

    /**
     * Связанный [NorlarixActivity].
     * Устанавливается через cast от `getActivity()` в [onCreate].
     */
    private var activity: NorlarixActivity? = null

    /**
     * Родительский [NorlarixFragment]; задаётся в [addChildFragment].
     * null, если фрагмент открыт не из другого фрагмента.
     */
    private var parent: NorlarixFragment? = null

    /** Состояние отображения фрагмента */
    var state: ColorTheme = ColorTheme.defaultTheme()

    // ═══════════════════════════════════════════════════════
    // ACCESSORS
    // ═══════════════════════════════════════════════════════

    /** Получить [NorlarixActivity], связанный с фрагментом (или null). */
    fun getNorlarixActivity(): NorlarixActivity? = activity

    fun setNorlarixActivity(activity: NorlarixActivity?) {
        this.activity = activity
    }

    /**
     * The same link as a property, as most fragments read and set it; its JVM accessors are named
     * apart from getNorlarixActivity/setNorlarixActivity, which Java callers use.
     */
    @get:JvmName("norlarixActivity")
    @set:JvmName("norlarixActivity")
    var norlarixActivity: NorlarixActivity?
        get() = activity
        set(value) {
            activity = value
        }

    /** Получить родительский фрагмент */
    fun getNorlarixParent(): NorlarixFragment? = parent

    /**
     * Код из [state]; если [state] помечен как dirty — код родительского фрагмента.
     * -1, если кода нет.
     */
    fun getConnectionStatus(): Int {
        // A dirty state defers to the parent, walking up the chain until a fragment with a clean
        // state answers. It yields -1 once a dirty fragment has no parent.
        if (state.isDirty) {
            val p = parent ?: return -1
            return p.getConnectionStatus()
        }
        // A default state carries no code of its own, so it also yields -1.
        if (state.isDirty || state.isDefault()) return -1
        return state.themeId
    }

    // ═══════════════════════════════════════════════════════
    // НАСТРОЙКИ (ОБЯЗАТЕЛЬНО ПЕРЕОПРЕДЕЛИТЬ В НАСЛЕДНИКЕ)
    // ═══════════════════════════════════════════════════════

    abstract val title: String

    abstract val subTitle: String

    abstract val identifier: String

    abstract val baseUrl: String

    abstract val colors: IntArray?

    /** По умолчанию true */
    open val isBackAllowed: Boolean
        get() = true

    abstract val layoutResId: Int

    abstract val menuResId: Int

    /**
     * Вызывается из [attach] после передачи фрагмента в [NorlarixActivity].
     */
    protected abstract fun onAttached()

    // ═══════════════════════════════════════════════════════
    // LIFECYCLE
    // ═══════════════════════════════════════════════════════

    /**
     * Извлекаем [NorlarixActivity] и подключение из активного Activity.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The safe cast gives null when the hosting activity is not a NorlarixActivity, and it does
        // not throw.
        this.activity = getActivity() as? NorlarixActivity

        // This is read before the null check, so the connection stays null whenever the activity
        // is missing.
        this.connection = this.activity?.connection
        // The early return skips the connection check. Only one error is logged per failure.
        if (this.activity == null) {
            Log.e("WBFrag", "Invalid activity")
            return
        }

        if (this.connection == null) {
            Log.e("WBFrag", "Invalid conenction")
        }
    }

    // ═══════════════════════════════════════════════════════
    // УПРАВЛЕНИЕ (attach, добавление child-фрагментов)
    // ═══════════════════════════════════════════════════════

    /**
     * Передаёт фрагмент вместе с родительским в [NorlarixActivity.closeFragment]
     * (если Activity есть), затем вызывает [onAttached].
     */
    fun attach() {
        val currentActivity = activity
        if (currentActivity != null) {
            // The parent is passed with the fragment and may be null for a top-level fragment.
            currentActivity.closeFragment(this, parent)
        }
        // This runs even without an activity, so subclasses must not assume the hand-off above
        // took place.
        onAttached()
    }

    /**
     * Добавить дочерний фрагмент.
     * Делегирует в [NorlarixActivity.showFragment].
     *
     * @param frag фрагмент для добавления
     * @return true, или false, если Activity нет
     */
    fun addChildFragment(frag: NorlarixFragment): Boolean {
        // The parent is set before the activity check, so the link exists even when this returns
        // false.
        frag.parent = this
        val currentActivity = activity
        if (currentActivity != null) {
            currentActivity.showFragment(frag, true)
            return true
        }
        return false
    }
}
