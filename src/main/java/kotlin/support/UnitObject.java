/*
 * One shared unit value, printed as kotlin.Unit; its private constructor blocks any other
 * instance.
 */
package kotlin.support;

/**
 * Singleton unit value.
 */
public final class UnitObject {
    public static final UnitObject instance = new UnitObject();
    
    private UnitObject() { }
    
    @Override
    public String toString() {
        return "kotlin.Unit";
    }
}
