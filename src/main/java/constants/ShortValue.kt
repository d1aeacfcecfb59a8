/*
 * Holds a Short constant with the built-ins' short type; toString widens to Int, so 7 prints as
 * 7.toShort().
 */
package constants

import kotlin.reflect.jvm.internal.impl.builtins.KotlinBuiltIns
import kotlin.reflect.jvm.internal.impl.types.b0_2

class ShortValue(value: Short, builtIns: KotlinBuiltIns) : IntegerValueConstant<Short>(value) {
    override val type: b0_2 = builtIns.shortType

    override fun toString(): kotlin.String = "${(value).toInt()}.toShort()"
}
