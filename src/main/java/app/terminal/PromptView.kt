/*
 * Draws a fixed, colored terminal prompt on the theme's terminal background, used by
 * TerminalFragment as a font-size preview; fontSize and darkMode set its look and take effect on
 * the next invalidate.
 */
package app.terminal

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.util.TypedValue
import android.view.View
import app.resources.AttrIds
import term.screen.TerminalEmulator

internal class PromptView(context: Context?) : View(context) {
    var darkMode: Boolean = false
    var fontSize: Float = 36.0f
    /**
     * Each piece's x advances by multiples of the width of a space, which matches every character
     * only because the typeface is monospace. The baseline sits fontSize/4 above the bottom, so
     * with 36 it is 9 px up. Dark mode switches the neutral color index from 0 to 0x0F.
     */
    override fun onDraw(canvas: Canvas) { super.onDraw(canvas); val theme = getContext().theme; val value = TypedValue(); theme.resolveAttribute(AttrIds.terminalBackground, value, true); val p = Paint(); p.color = value.data; canvas.drawRect(0.0f, 0.0f, getWidth().toFloat(), getHeight().toFloat(), p); val fm = Paint.FontMetrics(); val text_p = Paint(); text_p.textSize = fontSize; text_p.typeface = Typeface.MONOSPACE; text_p.getFontMetrics(fm); val l5 = text_p.measureText(" "); val ca = if (darkMode) 0x0F else 0; val yb = getHeight() - fontSize / 4; var lentotal = 8.0f; val pal = TerminalEmulator; text_p.color = pal.getColor(ca, darkMode); canvas.drawText("[", lentotal, yb, text_p); lentotal += l5; text_p.color = pal.getColor(6, darkMode); canvas.drawText("admin", lentotal, yb, text_p); lentotal += 5 * l5; text_p.color = pal.getColor(ca, darkMode); canvas.drawText("@", lentotal, yb, text_p); lentotal += l5; text_p.color = pal.getColor(2, darkMode); canvas.drawText("Gateway1", lentotal, yb, text_p); lentotal += 8 * l5; text_p.color = pal.getColor(ca, darkMode); canvas.drawText("] >", lentotal, yb, text_p); text_p.color = pal.getColor(ca, darkMode); canvas.drawText("] >", lentotal, yb, text_p) }
}
