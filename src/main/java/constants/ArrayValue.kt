/*
 * Wraps a Kotlin type as a constant whose value is the type of its single argument.
 */
package constants

import kotlin.reflect.jvm.internal.impl.types.KotlinType

class ArrayValue(type: KotlinType) : ConstantValue<KotlinType>(type) {
    override val type: KotlinType = type

    override val value: KotlinType
        get() {
            return type.arguments.single().type
        }
}
