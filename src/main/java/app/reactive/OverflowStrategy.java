/*
 * Declares five overflow options; the constants themselves carry no behaviour.
 */
package app.reactive;

public enum OverflowStrategy
{
    MISSING,
    ERROR,
    BUFFER,
    DROP,
    LATEST;

    private OverflowStrategy()
    {
    }
}
