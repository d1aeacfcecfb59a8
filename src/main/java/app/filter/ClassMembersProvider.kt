/*
 * Defines four lookups that take a class descriptor, from the internal descriptor model:
 * constructors, functions by name, supertypes and nested class names. Each lookup is independent
 * of the others, so callers may use them in any order. The bundled Empty implementation lets
 * callers stand in a provider that knows nothing.
 */
package app.filter

import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor
import kotlin.reflect.jvm.internal.impl.descriptors.ClassConstructorDescriptor
import kotlin.reflect.jvm.internal.impl.descriptors.SimpleFunctionDescriptor
import kotlin.reflect.jvm.internal.impl.name.Name
import kotlin.reflect.jvm.internal.impl.types.KotlinType

interface ClassMembersProvider {

    fun getConstructors(classDescriptor: ClassDescriptor): Collection<ClassConstructorDescriptor>

    fun getFunctions(name: Name, classDescriptor: ClassDescriptor): Collection<SimpleFunctionDescriptor>

    fun getSupertypes(classDescriptor: ClassDescriptor): Collection<KotlinType>

    fun getNestedClassNames(classDescriptor: ClassDescriptor): Collection<Name>

    /**
     * Every lookup here returns a new empty list regardless of its arguments, so callers get no
     * members, supertypes or nested names, and never null.
     */
    object Empty : ClassMembersProvider {
        override fun getConstructors(classDescriptor: ClassDescriptor): Collection<ClassConstructorDescriptor> = listOf()
        override fun getFunctions(name: Name, classDescriptor: ClassDescriptor): Collection<SimpleFunctionDescriptor> = listOf()
        override fun getSupertypes(classDescriptor: ClassDescriptor): Collection<KotlinType> = listOf()
        override fun getNestedClassNames(classDescriptor: ClassDescriptor): Collection<Name> = listOf()
    }
}
