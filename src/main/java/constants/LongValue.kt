/*
 * Holds a Long constant with the built-ins' long type; toString renders a value of 5 as
 * 5.toLong().
 */
package constants

import kotlin.reflect.jvm.internal.impl.builtins.KotlinBuiltIns
import kotlin.reflect.jvm.internal.impl.types.b0_2

class LongValue(value: Long, builtIns: KotlinBuiltIns) : IntegerValueConstant<Long>(value) {
    override val type: b0_2 = builtIns.longType

    override fun toString(): kotlin.String {
        return "$value.toLong()"
    }
}
