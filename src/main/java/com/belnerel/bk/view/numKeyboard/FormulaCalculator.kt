/*
 * Evaluates a keypad formula, held as an alternating list of number and operator NumInput items,
 * and returns the result as text or the sentinel "错误" for a zero divisor. calculate copies the
 * list and drops a trailing operator. If checkOperators finds only one precedence level, calculate
 * folds the list from left to right. Otherwise evaluatePrecedence collapses each multiply/divide
 * run by calling calculate on it, then calls calculate again on the remaining additions and
 * subtractions.
 */
package com.belnerel.bk.view.numKeyboard

import com.belnerel.bk.utils.BkUtil
import java.math.BigDecimal

object FormulaCalculator {
    /**
     * 检查方程式是否可以按顺序计算（不存在不同优先级的运算符）
     */
    private fun checkOperators(params: MutableList<NumInput>): Boolean {
        // Fewer than four items hold at most one operator, so precedence cannot be mixed.
        if (params.size < 4) {
            return true
        }
        val operator = params[1]
        // Compares the operator at index 1 with the operator at each later odd index; for [5, +,
        // 6, *, 3], index 3 holds * against +, so this returns false.
        for (i in 3 until params.size - 1 step 2) {
            if (operator.type == NumInput.TYPE_ADD || operator.type == NumInput.TYPE_SUBTRACT) {
                if (params[i].type == NumInput.TYPE_MULTIPLY || params[i].type == NumInput.TYPE_DIVIDE) {
                    // 存在优先级运算符
                    return false
                }
            } else if (params[i].type == NumInput.TYPE_ADD || params[i].type == NumInput.TYPE_SUBTRACT) {
                // 先乘除后加减
                return false
            }
        }
        return true // 普通计算
    }

    /**
     * 计算优先级计算
     * [5, *, 6, +, 3, /, 6, -, 2] => [30] [0.5] 辅助计算
     */
    private fun evaluatePrecedence(params: MutableList<NumInput>): String {
        val newList1 = ArrayList<NumInput>()
        val newList2 = ArrayList<NumInput>()
        var i = 1
        while (i < params.size) {
            if (params[i].numeric) {
                if (params[i].isOperand()) {
                    // 加减运算直接复制到新集合
                    newList1.add(params[i - 1])
                    newList1.add(params[i])
                    val next = i + 1
                    // 已经解析完最后一个数字
                    if (next == params.size - 1) {
                        newList1.add(params[next])
                    }
                    i += 2
                    continue
                }
                // 优先级运算符，操作符前面的数字与操作符放入辅助集合
                newList2.add(params[i - 1])
                newList2.add(params[i])
                val nextIndex = i + 2
                if (nextIndex < params.size) {
                    if (params[nextIndex].isOperand()) {
                        // 优先级运算结束，开始计算
                        newList2.add(params[i + 1])
                        val r = calculate(newList2)
                        // A zero-divisor sentinel from the nested call is passed straight back.
                        if (r == "错误") return r
                        newList1.add(NumInput(r))
                        newList1.add(params[nextIndex])
                        val last = i + 3
                        if (last == params.size - 1) {
                            newList1.add(params[last])
                        }
                        newList2.clear()
                        // Skips the closing operator and the number after it, because both were
                        // already copied into newList1.
                        i += 4
                        continue
                    }
                } else {
                    // With no operator after the next number, that number is the last item and
                    // closes the run.
                    i += 1
                    // 表达式中最后一个数字
                    if (i == params.size - 1) {
                        newList2.add(params[i])
                        val r = calculate(newList2)
                        if (r == "错误") return r
                        newList1.add(NumInput(r))
                        newList2.clear()
                    }
                }
                i = nextIndex
            }
        }
        // For [5, *, 6, +, 3, /, 6, -, 2], the runs give 30 and 0.5, so this evaluates [30, +,
        // 0.5, -, 2] and returns 28.5.
        return calculate(newList1)
    }

    /**
     * 保留两个小数点，去除小数点末尾的 0 以及小数点
     */
    private fun trimDecimal(decimal: BigDecimal): String {
        var result: String = BkUtil.keepDecimalPlaces(2, decimal).toString()
        val index: Int = result.indexOf(".")
        if (index == -1) {
            return result
        }
        // Only the first two fraction digits are checked, so "12.50" becomes "12.5", "1.2000"
        // becomes "1.2" and "3.00" becomes "3".
        var part: String = result.substring(index + 1)
        if (part.length > 2) {
            part = part.substring(0, 2)
        }
        if (part.length == 2) { // 两位小数
            if (part.endsWith("00")) { // 删除小数点
                result = result.substring(0, index)
            } else if (part.endsWith("0")) { // 删除一个0
                result = result.substring(0, index + 2)
            }
        } else { // 一位小数
            if (part.endsWith("0")) { // 删除小数点
                result = result.substring(0, index)
            }
        }
        return result
    }

    fun calculate(paramNumInput: ArrayList<NumInput>): String {
        // Works on a copy, so removing the trailing operator leaves the caller's list unchanged.
        val params: MutableList<NumInput> = ArrayList()
        params.addAll(paramNumInput)
        // 计算空数据
        if (params.isEmpty()) {
            return "0"
        }
        if (params.size == 1) {
            return params[0].number
        }
        // 移除末尾的运算符
        if (params.last().numeric) {
            params.remove(params.last())
        }
        return if (checkOperators(params)) {
            // Sequential path: applies the operator at each odd index to the running value.
            var x: BigDecimal = BigDecimal(BkUtil.parseNumber(params[0].number))
            for (i in 2 until params.size step 2) {
                when (params[i - 1].type) {
                    NumInput.TYPE_ADD -> x = x.add(BigDecimal(BkUtil.parseNumber(params[i].number)))
                    NumInput.TYPE_SUBTRACT ->
                        x = x.subtract(BigDecimal(BkUtil.parseNumber(params[i].number)))
                    NumInput.TYPE_MULTIPLY ->
                        x = x.multiply(BigDecimal(BkUtil.parseNumber(params[i].number)))
                    NumInput.TYPE_DIVIDE -> {
                        // A divisor whose value is zero returns the sentinel instead of dividing.
                        if (params[i].number == "0" || params[i].number == "0." ||
                            BigDecimal(BkUtil.parseNumber(params[i].number)).signum() == 0) {
                            // Callers, including evaluatePrecedence, test for this exact string.
                            return "错误"// 分母不可为 0
                        }
                        // 保留 4 位小数点
                        x = x.divide(BigDecimal(BkUtil.parseNumber(params[i].number)), 4, 4)
                    }
                    else -> throw RuntimeException("方程式格式错误！")
                }
            }
            // Division keeps four places with rounding mode 4 (half-up), so 1 / 3 gives 0.3333
            // before trimming.
            trimDecimal(x)
        } else { // 优先级运算
            evaluatePrecedence(params)
        }
    }

    /**
     * Only + and - end a run; * and / are grouped in evaluatePrecedence.
     */
    private fun NumInput.isOperand(): Boolean = type == NumInput.TYPE_ADD || type == NumInput.TYPE_SUBTRACT
}
