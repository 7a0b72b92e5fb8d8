package fenvaza.properties;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * Properties whose getProperty matches keys without regard to case by scanning a cached list of
 * property names. The list is taken from propertyNames, defaults included, on the first lookup and
 * is not refreshed afterwards, so clearKeyCache must follow any change to the contents. When names
 * differ only in case, the first one in enumeration order wins.
 */
public class CaseInsensitiveProperties extends Properties {
    private Vector keyCache = null;

    @Override // java.util.Properties
    public String getProperty(String key) {
        // Stays null when no cached name matches. A null key throws NullPointerException at
        // equalsIgnoreCase.
        String value = null;
        if (this.keyCache == null) {
            Enumeration e = propertyNames();
            if (e == null) {
                return null;
            }
            this.keyCache = new Vector();
            while (e.hasMoreElements()) {
                this.keyCache.addElement(e.nextElement());
            }
        }
        String keyValue = null;
        int i = 0;
        while (true) {
            if (i >= this.keyCache.size()) {
                break;
            }
            String properName = (String) this.keyCache.elementAt(i);
            if (key.equalsIgnoreCase(properName)) {
                value = super.getProperty(properName);
                break;
            }
            i++;
        }
        return value;
    }

    @Override // java.util.Properties
    public String getProperty(String key, String defaultValue) {
        String value = getProperty(key);
        if (value == null) {
            value = defaultValue;
        }
        return value;
    }

    public void clearKeyCache() {
        this.keyCache = null;
    }
}
