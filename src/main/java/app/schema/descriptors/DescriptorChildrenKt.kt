/*
 * Wraps a descriptor's element descriptors as an Iterable that restarts on each pass.
 */
package app.schema.descriptors

internal fun Descriptor.reversedChildren(): Iterable<Descriptor> {
    return Iterable {
        ReverseChildIterator(this@reversedChildren)
    }
}
