/*
 * Checks under Robolectric that the strategy's inherited addSuppressed attaches the closing
 * exception to the cause's suppressed list.
 */
package exceptions;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Android 上 SDK_INT ≥ 19：走 Throwable.addSuppressed。 */
@RunWith(RobolectricTestRunner.class)
public class AddSuppressedStrategyTest {

    @Test
    public void suppressedExceptionIsAttachedToCause() {
        Exception cause = new Exception("cause");
        Exception closing = new IllegalStateException("close");
        // The empty anonymous subclass exercises the inherited default behaviour.
        new AddSuppressedStrategy() {}.addSuppressed(cause, closing);
        assertArrayEquals(new Throwable[] {closing}, cause.getSuppressed());
    }
}
