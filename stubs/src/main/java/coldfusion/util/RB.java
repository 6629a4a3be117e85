package coldfusion.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Stand-in for the ColdFusion server's RB: messages from the bundle named RB in the package
 * of the given class. A missing bundle or key gives back the key.
 */
public final class RB {

    private RB() {
    }

    public static String getString(Class cls, String key) {
        return format(cls, key, new Object[0]);
    }

    public static String getString(Class cls, String key, Object arg) {
        return format(cls, key, new Object[] { arg });
    }

    private static String format(Class cls, String key, Object[] args) {
        try {
            ResourceBundle bundle = ResourceBundle.getBundle(cls.getPackageName() + ".RB", Locale.getDefault(),
                    cls.getClassLoader());
            return MessageFormat.format(bundle.getString(key), args);
        } catch (MissingResourceException e) {
            return key;
        }
    }
}
