/*
 * Holds a String constant with the built-ins' string type, printed in double quotes, so abc prints
 * as "abc".
 */
package constants

import kotlin.reflect.jvm.internal.impl.builtins.KotlinBuiltIns
import kotlin.reflect.jvm.internal.impl.types.b0_2

class StringValue(value: kotlin.String, builtIns: KotlinBuiltIns) : ConstantValue<kotlin.String>(value) {
    override val type: b0_2 = builtIns.stringType

    override fun toString(): kotlin.String = "\"${value}\""

    override fun equals(other: Any?) = when {
        other === this -> true
        other == null -> false
        // Equality requires the exact runtime class and then equal text, which matches hashCode
        // using only the text.
        other.javaClass == StringValue::class.java -> value == (other as StringValue).value
        else -> false
    }

    override fun hashCode() = value.hashCode()
}
