// Stand-in for the Decoro input-mask library (not served by the registries):
// a mask filled with text.
package ru.tinkoff.decoro;

public interface Mask {
    int insertFront(CharSequence input);

    String toString();
}
