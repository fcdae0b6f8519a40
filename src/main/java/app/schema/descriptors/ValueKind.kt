/*
 * A sealed set of four singleton value kinds under DescriptorKind.
 */
package app.schema.descriptors

internal sealed class ValueKind : DescriptorKind() {

    object ValueKindA: ValueKind()
    object ValueKindB: ValueKind()
    object ValueKindC: ValueKind()
    object ValueKindD: ValueKind()

}
