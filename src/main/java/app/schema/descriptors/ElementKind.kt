/*
 * A sealed set of six singleton element kinds, so a when over ElementKind can be exhaustive.
 */
package app.schema.descriptors

internal sealed class ElementKind: DescriptorKind() {
    object ElementKindA : ElementKind()
    object ElementKindB : ElementKind()
    object ElementKindC : ElementKind()
    object ElementKindD : ElementKind()
    object ElementKindE : ElementKind()
    object ElementKindF : ElementKind()


}
