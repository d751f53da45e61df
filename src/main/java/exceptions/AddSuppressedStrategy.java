/*
 * Attaches a suppressed exception with Throwable.addSuppressed when the Android SDK level is at
 * least 19 or cannot be read; otherwise it hands both throwables to the PlatformStrategy
 * implementation. The level is read once, by reflection, in a holder class.
 */
package exceptions;

import checks.RuntimeChecks;

import runtime.PlatformStrategy;

public abstract class AddSuppressedStrategy extends PlatformStrategy {
    @Override
    public void addSuppressed(Throwable cause, Throwable exception) {
        RuntimeChecks.checkNotNullParameter(cause, "cause");
        RuntimeChecks.checkNotNullParameter(exception, "exception");
        if (isSdkAtLeast(19)) {
            cause.addSuppressed(exception);
        } else {
            super.addSuppressed(cause, exception);
        }
    }

    private final boolean isSdkAtLeast(int inclusiveVersion) {
        Integer sdkInt = SdkIntHolder.sdkInt;
        // An unknown level counts as new enough, so where no Android build class exists the native
        // call is used.
        return sdkInt == null || sdkInt >= inclusiveVersion;
    }

    private static final class SdkIntHolder {
        // Android SDK 版本; 非 Android 环境或取值无效时为 null
        public static final Integer sdkInt;

        static {
            Integer fieldValue = null;
            try {
                Class<?> clazz = Class.forName("android.os.Build$VERSION");
                Object valueFromField = clazz.getField("SDK_INT").get(null);
                fieldValue = valueFromField instanceof Integer ? (Integer) valueFromField : null;
            } catch (Throwable ignored) {
            }

            // Zero or negative readings are also treated as unknown.
            sdkInt = fieldValue != null && fieldValue > 0 ? fieldValue : null;
        }
    }
}
