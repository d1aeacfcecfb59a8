/*
 * Represents the null constant: it holds a null value and prints as null.
 */
package constants

import kotlin.reflect.jvm.internal.impl.builtins.KotlinBuiltIns
import kotlin.reflect.jvm.internal.impl.types.b0_2

class NullValue(builtIns: KotlinBuiltIns) : ConstantValue<kotlin.Nothing?>(null) {
    override val type: b0_2 = builtIns.W()

    override fun toString(): kotlin.String = "null"
}
