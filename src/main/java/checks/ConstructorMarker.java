package checks;

/**
 * Marks a synthetic constructor parameter. Never instantiated; callers pass null.
 */
public final class ConstructorMarker {
    private ConstructorMarker() {}
}
