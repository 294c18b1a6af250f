/*
 * Maps a drawable theme id to a tint color resource, then turns that resource id into a color int
 * the first time resolveColor gets a Context. The one-argument constructor picks the tint by
 * matching the id against groups of drawable ids, while the two-argument one takes the color
 * resource as given. A separate dirty flag changes only through markDirty, which the companion's
 * dirtyTheme uses.
 */
package app.menu

import android.content.Context
import androidx.core.content.ContextCompat
import app.resources.ColorIds
import app.resources.DrawableIds

class ColorTheme {
    /**
     * Holds a color resource id until resolveColor runs, and the resolved color int afterwards;
     * needsResolve tells which one it is.
     */
    private var color: Int
    private var needsResolve = true
    val themeId: Int
    private var dirty = false
    val isDirty: Boolean
        get() = dirty
    /**
     * The default tint set first is always overwritten by the when below, so every theme built
     * here ends up with a tint resource id and needsResolve still true.
     */
    constructor (colorId: Int) {
        this.themeId = colorId
        this.color = ColorIds.defaultTint
        when (this.themeId) {
            DrawableIds.primaryFirst, DrawableIds.primarySecond -> {
                this.color = ColorIds.primaryTint
            }
            DrawableIds.secondaryFirst, DrawableIds.secondarySecond -> {
                this.color = ColorIds.secondaryTint
            }
            DrawableIds.tertiary -> {
                this.color = ColorIds.tertiaryTint
            }
            DrawableIds.accent -> {
                this.color = ColorIds.accentTint
            }
            DrawableIds.mutedFirst -> {
                this.color = ColorIds.mutedTint
            }
            DrawableIds.highlight -> {
                this.color = ColorIds.highlightTint
            }
            DrawableIds.emphasisFirst, DrawableIds.emphasisSecond -> {
                this.color = ColorIds.emphasisTint
            }
            DrawableIds.contrast -> {
                this.color = ColorIds.contrastTint
            }
            DrawableIds.subtle -> {
                this.color = ColorIds.subtleTint
            }
            DrawableIds.neutralFirst, DrawableIds.neutralSecond, DrawableIds.neutralThird, DrawableIds.neutralFourth -> {
                this.color = ColorIds.neutralTint
            }
            DrawableIds.activeFirst, DrawableIds.activeSecond, DrawableIds.activeThird, DrawableIds.activeFourth,
            DrawableIds.activeFifth, DrawableIds.activeSixth, DrawableIds.activeSeventh, DrawableIds.activeEighth,
            DrawableIds.activeNinth -> {
                this.color = ColorIds.activeTint
            }
            DrawableIds.passiveFirst, DrawableIds.passiveSecond, DrawableIds.passiveThird, DrawableIds.passiveFourth -> {
                this.color = ColorIds.passiveTint
            }
            DrawableIds.mutedSecond, DrawableIds.mutedThird, DrawableIds.mutedFourth -> {
                this.color = ColorIds.mutedTint
            }
            DrawableIds.specialFirst, DrawableIds.specialSecond, DrawableIds.specialThird, DrawableIds.specialFourth -> {
                this.color = ColorIds.specialTint
            }
            else -> {
                // Any id not listed gets the neutral tint, the same as the four neutral ids.
                this.color = ColorIds.neutralTint
            }
        }
    }

    /**
     * The color argument must be a color resource id, because resolveColor passes it to
     * ContextCompat.getColor.
     */
    constructor(colorId: Int, color: Int) {
        this.themeId = colorId
        this.color = color
        needsResolve = true
    }

    /**
     * Resolves once and caches the result; later calls return the cached int even when a different
     * Context is passed.
     */
    fun resolveColor(act: Context): Int {
        if (needsResolve) {
            this.color = ContextCompat.getColor(act, this.color)
            needsResolve = false
        }
        return this.color
    }
    /**
     * Compares theme ids only, so a theme built with the two-argument constructor and the default
     * id also counts as default.
     */
    fun isDefault(): Boolean = this.themeId == defaultTheme().themeId

    fun markDirty() {
        this.dirty = true
    }

    companion object ThemeCompanion {
        fun defaultTheme(): ColorTheme = ColorTheme(DrawableIds.defaultTheme)
        /**
         * apply runs markDirty on the new instance before it is returned.
         */
        fun dirtyTheme(): ColorTheme = ColorTheme(DrawableIds.dirtyTheme).apply {
            markDirty()
        }
    }
}
