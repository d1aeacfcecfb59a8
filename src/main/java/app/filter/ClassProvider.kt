/*
 * Declares lookups for class descriptors: listing a package's classes, checking one name in a
 * package, and resolving a ClassId. Only getClassDescriptor can return null.
 */
package app.filter

import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor
import kotlin.reflect.jvm.internal.impl.name.ClassId
import kotlin.reflect.jvm.internal.impl.name.FqName
import kotlin.reflect.jvm.internal.impl.name.Name

interface ClassProvider {
    fun getClassesInPackage(fqName: FqName): Collection<ClassDescriptor>
    fun hasClass(fqName: FqName, name: Name): Boolean
    fun getClassDescriptor(classId: ClassId): ClassDescriptor?
}
