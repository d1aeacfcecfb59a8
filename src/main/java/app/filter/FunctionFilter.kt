/*
 * Decides, per class and function descriptor, whether a function counts as available. Two ready
 * filters are given: one accepts everything, the other drops functions bearing the
 * PlatformDependent annotation.
 */
package app.filter

import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor
import kotlin.reflect.jvm.internal.impl.descriptors.SimpleFunctionDescriptor

interface FunctionFilter {

    fun isFunctionAvailable(classDescriptor: ClassDescriptor, functionDescriptor: SimpleFunctionDescriptor): Boolean

    object AcceptAll : FunctionFilter {
        override fun isFunctionAvailable(classDescriptor: ClassDescriptor, functionDescriptor: SimpleFunctionDescriptor) = true
    }

    /**
     * The class argument is ignored; the result depends only on whether the function's annotations
     * include that fully qualified name.
     */
    object ExcludePlatformDependent : FunctionFilter {
        override fun isFunctionAvailable(classDescriptor: ClassDescriptor, functionDescriptor: SimpleFunctionDescriptor) =
            !functionDescriptor.annotations.hasAnnotation(PlatformDependentAnnotation.FQ_NAME)
    }
}
