/*
 * Implements a type constructor that has no parameters and no declaration descriptor. It answers
 * supertypes and built-ins from its own lateinit fields, and toString prints its stored Long
 * value.
 */
package constants

import java.util.ArrayList
import kotlin.reflect.jvm.internal.impl.builtins.KotlinBuiltIns
import kotlin.reflect.jvm.internal.impl.descriptors.TypeParameterDescriptor
import kotlin.reflect.jvm.internal.impl.types.KotlinType
import kotlin.reflect.jvm.internal.impl.types.TypeConstructor

internal class IntegerLiteralType : TypeConstructor {
    /**
     * This must be assigned before getSupertypes is called, because reading an unassigned lateinit
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var supertypes: ArrayList<KotlinType>
    private var value: Long = 0

    private lateinit var builtIns: KotlinBuiltIns

    override fun getSupertypes(): Collection<KotlinType> {
        return supertypes
    }

    override fun getParameters(): List<TypeParameterDescriptor> {
        return kotlin.collections.emptyList()
    }

    override fun getBuiltIns(): KotlinBuiltIns {
        return builtIns
    }

    override fun getDeclarationDescriptor(): Nothing? {
        return null
    }

    override fun c(): Boolean {
        return false
    }

    override fun toString(): kotlin.String {
        return "IntegerValueType($value)"
    }
}
