// Stand-in for the Decoro input-mask library (not served by the registries):
// a FormatWatcher over one mask.
package ru.tinkoff.decoro.watchers;

import ru.tinkoff.decoro.Mask;

public class MaskFormatWatcher extends FormatWatcher {
    private final Mask mask;

    public MaskFormatWatcher(Mask mask) {
        this.mask = mask;
    }

    @Override
    protected Mask getMask() {
        return mask;
    }
}
