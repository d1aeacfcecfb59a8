/*
 * Builds a five-row keypad in code and turns taps into an amount. Each tap goes through onKey. It
 * first matches the token list to whatever the money view now shows, then edits the tokens, then
 * calls show to rewrite both views and the save key's label. Numbers and operators never stand two
 * operators in a row, and the list never starts with an operator. FormulaCalculator evaluates the
 * list for the money view, and the equation view shows the list only while it holds an operator.
 */
package com.belnerel.bk.view.numKeyboard

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The amount keypad of the trade forms: digits, point, + - × ÷, delete, 再记 (save and next) and
 * 保存 (save). It keeps the typed tokens as [NumInput]s, writes their value (by
 * [FormulaCalculator]) into the [NumMoneyView] and the equation into the [NumEquationView].
 * While the equation holds an operator the save key reads "=" and only works it out.
 */
class NumKeyboardView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    /**
     * An input whose numeric flag is set is handled as an operator throughout this class; the
     * others hold a number string.
     */
    private val inputs = ArrayList<NumInput>()
    private var moneyView: NumMoneyView? = null
    private var equationView: NumEquationView? = null
    private var listener: KeyboardListener? = null
    private lateinit var saveKey: TextView
    /** What this keypad last wrote into the money view; other text there restarts the tokens. */
    private var written = ""

    init {
        orientation = VERTICAL
        val rows = arrayOf(
            arrayOf("1", "2", "3", "⌫"),
            arrayOf("4", "5", "6", "+"),
            arrayOf("7", "8", "9", "-"),
            arrayOf(".", "0", "×", "÷"),
            arrayOf("再记", "保存")
        )
        val background = TypedValue()
        // Each key takes the theme's selectableItemBackground for its press feedback.
        context.theme.resolveAttribute(android.R.attr.selectableItemBackground, background, true)
        val height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 52f, resources.displayMetrics).toInt()
        for (row in rows) {
            val line = LinearLayout(context)
            for (label in row) {
                val key = TextView(context)
                key.text = label
                key.gravity = Gravity.CENTER
                key.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
                key.setBackgroundResource(background.resourceId)
                key.setOnClickListener { onKey(label) }
                // Zero width with weight 1 splits each row equally, whether it holds four keys or
                // the two save keys.
                line.addView(key, LayoutParams(0, height, 1f))
                // The save key's view is kept so show can switch its label.
                if (label == "保存") saveKey = key
            }
            addView(line, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        }
    }

    fun setInputView(moneyView: NumMoneyView, equationView: NumEquationView) {
        this.moneyView = moneyView
        this.equationView = equationView
    }

    fun setKeyboardListener(listener: KeyboardListener) {
        this.listener = listener
    }

    private fun onKey(label: String) {
        val text = moneyView?.text?.toString() ?: ""
        // An emptied money view gives an empty list; any other outside text becomes one number
        // token, so digits and operators continue from it.
        if (text != written) {
            inputs.clear()
            if (text.isNotEmpty()) inputs.add(NumInput(text))
        }
        when (label) {
            "⌫" -> delete()
            "+" -> operator(NumInput.TYPE_ADD)
            "-" -> operator(NumInput.TYPE_SUBTRACT)
            "×" -> operator(NumInput.TYPE_MULTIPLY)
            "÷" -> operator(NumInput.TYPE_DIVIDE)
            "再记" -> {
                // 再记 folds the equation into one number before asking the listener to save and
                // start again.
                equate()
                listener?.onSaveAgain()
            }
            "保存" -> if (hasOperator()) equate() else listener?.onSave()
            else -> digit(label)
        }
        show()
    }

    private fun hasOperator() = inputs.any { it.numeric }

    private fun digit(d: String) {
        val last = inputs.lastOrNull()
        // A digit on an empty list or after an operator starts a new number, and a leading point
        // becomes "0.".
        if (last == null || last.numeric) {
            inputs.add(NumInput(if (d == ".") "0." else d))
            return
        }
        val n = last.number
        val point = n.indexOf('.')
        val next = when {
            // These branches keep the amount well formed. There is one point at most and two
            // decimals at most: "12.34" takes no more digits. A lone "0" is replaced rather than
            // extended, and the whole part stops at nine digits.
            d == "." -> if (point >= 0) return else "$n."
            point >= 0 -> if (n.length - point > 2) return else n + d
            n == "0" -> d
            n.length >= 9 -> return
            else -> n + d
        }
        inputs[inputs.size - 1] = NumInput(next)
    }

    private fun operator(type: Int) {
        val last = inputs.lastOrNull() ?: return
        // A second operator replaces the one before it; an operator on an empty list is ignored.
        if (last.numeric) inputs.removeAt(inputs.size - 1)
        inputs.add(NumInput(type))
    }

    private fun delete() {
        val last = inputs.lastOrNull() ?: return
        inputs.removeAt(inputs.size - 1)
        // An operator is removed whole; a number loses its last character and goes away when only
        // one was left.
        if (!last.numeric && last.number.length > 1) {
            inputs.add(NumInput(last.number.dropLast(1)))
        }
    }

    /** Replaces the equation by its value. */
    private fun equate() {
        val result = FormulaCalculator.calculate(inputs)
        // A division by zero keeps the equation, so it can be mended.
        if (!hasOperator() || result == "错误") return
        // The tokens become the single result, so typing continues from that value.
        inputs.clear()
        inputs.add(NumInput(result))
    }

    private fun show() {
        val operators = mapOf(NumInput.TYPE_ADD to "+", NumInput.TYPE_SUBTRACT to "-",
            NumInput.TYPE_MULTIPLY to "×", NumInput.TYPE_DIVIDE to "÷")
        equationView?.text = if (hasOperator()) {
            // Numbers print as typed and operators as their key symbols: tokens 12, ×, 3 show
            // "12×3".
            inputs.joinToString("") { if (it.numeric) operators[it.type]!! else it.number }
        } else ""
        // The money view always shows the evaluated value, so it updates live while the equation
        // is typed.
        moneyView?.setText(if (inputs.isEmpty()) "" else FormulaCalculator.calculate(inputs))
        moneyView?.moveCursorToEnd()
        // The written value lets the next onKey tell an outside edit apart from the keypad's own
        // output.
        written = moneyView?.text?.toString() ?: ""
        saveKey.text = if (hasOperator()) "=" else "保存"
    }
}
