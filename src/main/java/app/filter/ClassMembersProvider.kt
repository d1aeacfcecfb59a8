package app.filter

import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor
import kotlin.reflect.jvm.internal.impl.descriptors.c_2
import kotlin.reflect.jvm.internal.impl.descriptors.g0_2
import kotlin.reflect.jvm.internal.impl.name.Name
import kotlin.reflect.jvm.internal.impl.types.u_2

/**
 * Supplies constructors, functions, supertypes and nested names for a class descriptor.
 */
interface ClassMembersProvider {

    fun getConstructors(classDescriptor: ClassDescriptor): Collection<c_2>

    fun getFunctions(name: Name, classDescriptor: ClassDescriptor): Collection<g0_2>

    fun getSupertypes(classDescriptor: ClassDescriptor): Collection<u_2>

    fun getNestedClassNames(classDescriptor: ClassDescriptor): Collection<Name>

    /**
     * Answers every query with an empty list, so callers get no members and need no null checks.
     */
    object Empty : ClassMembersProvider {
        override fun getConstructors(classDescriptor: ClassDescriptor): Collection<c_2> = listOf()
        override fun getFunctions(name: Name, classDescriptor: ClassDescriptor): Collection<g0_2> = listOf()
        override fun getSupertypes(classDescriptor: ClassDescriptor): Collection<u_2> = listOf()
        override fun getNestedClassNames(classDescriptor: ClassDescriptor): Collection<Name> = listOf()
    }
}
