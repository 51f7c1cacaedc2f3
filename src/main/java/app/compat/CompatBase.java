package app.compat;

import kotlin.internal.PlatformImplementations;
import kotlin.random.Random;
import modern.ModernNodeList;

/**
 * Returns the modern node list on SDK level 34 and above. The SDK level is read through reflection, so the class
 * also runs outside Android, where the modern node list is used as well.
 */
public class CompatBase extends PlatformImplementations {

    /**
     * An unreadable SDK level counts as new enough, so outside Android every minimum is met.
     */
    private final boolean isSdkAtLeast(int minimumApi) {
        Integer sdkInt = SdkVersion.sdkInt;
        return sdkInt == null || sdkInt.intValue() >= minimumApi;
    }

    @Override
    public Random defaultPlatformRandom() {
        // Level 34 and above, or no readable level, gets the modern node list; older devices keep
        // the base list.
        if (isSdkAtLeast(34)) {
            return new ModernNodeList();
        }
        return super.defaultPlatformRandom();
    }

    // Holds Build.VERSION.SDK_INT, or null when it cannot be read or is not positive.
    private static final class SdkVersion {

        public static final SdkVersion instance = new SdkVersion();
        public static final Integer sdkInt;

        static {
            Integer version;
            Object value;
            try {
                // Reflection keeps the class loadable where android.os.Build does not exist; any
                // failure leaves the level unknown.
                value = Class.forName("android.os.Build$VERSION").getField("SDK_INT").get(null);
            } catch (Throwable throwable) {
                value = null;
            }
            version = (value instanceof Integer) ? (Integer) value : null;
            // A zero or negative level is treated as unreadable.
            if (version != null && version.intValue() <= 0) {
                version = null;
            }
            sdkInt = version;
        }
    }

}
