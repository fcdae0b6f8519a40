/*
 * Finds a descriptor's class id and looks up the descriptor of the contextual serializer for it,
 * giving null when either is absent.
 */
package app.schema.descriptors

import app.contextual.ContextualProvider
import types.ClassId
import wrappers.ClassDescriptor

internal val Descriptor.classOf: ClassId?
    get() {
        // For a ClassDescriptor the answer comes from its original; any other descriptor gives
        // null.
        return if (this is ClassDescriptor) {
            original.classOf
        } else null
    }

internal fun ContextualProvider.serializerDescriptor(descriptor: Descriptor): Descriptor? {
    return descriptor.classOf?.let { classId ->
        getContextual(classId)?.descriptor
    }
}
