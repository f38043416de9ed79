/*
 * Moves the text after the first separator character onto its own line when the whole string no
 * longer fits the view's width, re-checking on every size change. The newline goes just before the
 * separator, and that newline-plus-separator pair marks text as already split, so later size
 * changes leave it alone.
 */
package com.evsafen.android.widgets

import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import android.content.Context

class NewLineTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {

    companion object {
        const val INVISIBLE_SEPARATOR = '\u2063'
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        val messageWidth = w - this.paddingLeft - this.paddingRight
        val text = this.text.toString()
        if (text.contains("\n$INVISIBLE_SEPARATOR")) {
            return
        }
        var separatorPosition = -1
        for (i in text.indices) {
            if (text[i] == INVISIBLE_SEPARATOR) {
                separatorPosition = i
                break
            }
        }
        // A separator at index 0 is ignored, since there would be no first piece to keep on the
        // first line.
        if (separatorPosition > 0) {
            val paint = this.paint

            val firstPiece = text.subSequence(0, separatorPosition).toString()
            val secondPiece = text.subSequence(separatorPosition + 1, text.length).toString()

            val firstPieceWidth = paint.measureText(firstPiece)
            val secondPieceWidth = paint.measureText(secondPiece)
            val separatorWidth = paint.measureText(INVISIBLE_SEPARATOR.toString())

            // With 200 px available, a 120 px first piece, a 100 px second piece and a near-zero
            // separator give about 220 > 200, so the break is inserted; a first piece wider than
            // 200 px returns unchanged.
            if (firstPieceWidth > messageWidth) {
                return
            }
            if (firstPieceWidth + secondPieceWidth + separatorWidth <= messageWidth) {
                return
            }
            this.text = "$firstPiece\n$INVISIBLE_SEPARATOR$secondPiece"
        }
    }

}
