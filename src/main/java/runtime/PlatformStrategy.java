package runtime;

/**
 * Platform-specific behaviour. The base stands for platforms whose Throwable has no
 * addSuppressed, so the suppressed exception is dropped.
 */
public abstract class PlatformStrategy {
    public void addSuppressed(Throwable cause, Throwable exception) {
    }
}
