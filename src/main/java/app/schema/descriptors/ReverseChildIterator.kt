/*
 * Walks a descriptor's element descriptors by counting down from elementsCount, which visits the
 * indices in ascending order.
 */
package app.schema.descriptors

internal class ReverseChildIterator(
    private val descriptor: Descriptor
) : Iterator<Descriptor> {
    private var remaining: Int = descriptor.elementsCount

    override fun hasNext(): Boolean {
        return remaining > 0
    }

    override fun next(): Descriptor {
        // The post-decrement reads remaining before lowering it. With 3 elements the indices are
        // 3-3=0, then 1, then 2, after which hasNext is false.
        return descriptor.getElementDescriptor(descriptor.elementsCount - remaining--)
    }
}
