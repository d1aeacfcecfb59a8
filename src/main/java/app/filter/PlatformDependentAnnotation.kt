/*
 * Holds the fully qualified annotation name that FunctionFilter.ExcludePlatformDependent checks
 * for.
 */
package app.filter

import kotlin.reflect.jvm.internal.impl.name.FqName

object PlatformDependentAnnotation {
    val FQ_NAME = FqName("kotlin.internal.PlatformDependent")
}
