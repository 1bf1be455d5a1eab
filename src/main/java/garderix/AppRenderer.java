/*
 * Looks up text in the ApplicationResources bundle for the default locale. The constructor stores
 * itself in the static instance field, which BaseDialog reads, so one must be constructed before
 * any dialog is built.
 */
package garderix;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class AppRenderer {
    private ResourceBundle messages;

    public static AppRenderer instance;

    public AppRenderer() {
        Locale currentLocale = Locale.getDefault();
        messages = ResourceBundle.getBundle("ApplicationResources", currentLocale);
        instance = this;
    }

    /**
     * A key missing from the bundle is returned as is, so render("button.ok") gives "button.ok"
     * without an entry; a null key gives "".
     */
    public String render(String messageToRender) {
        String msg = "";
        try {
            msg = messages.getString(messageToRender);
        } catch (MissingResourceException e) {
            msg = messageToRender;
        } catch (NullPointerException e) {
            msg = "";
        }
        return msg;
    }
}
