/*
 * Holds one value of any type in a public mutable field, so a shared reference such as
 * AppGlobals.messageQueue can have its contents replaced without reassigning the reference.
 */
package util;

public class MutableHolder<T> {
    public T value;
}
