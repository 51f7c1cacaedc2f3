/*
 * Keeps attributes in insertion order and treats name plus qualifier as the key. putEntry updates
 * a matching entry in place or appends a new one, and the by-name helpers only see entries whose
 * qualifier is null.
 */
package app.audio;

import java.util.ArrayList;

public class AttributeList extends ArrayList<Attribute> {
    // A list of attributes {name:,qualifier:,value:}

    public void putValue(String name, String value) {
        putEntry(name, null, value);
    }

    public void putEntry(String name, String qualifier, String value) {
        Attribute attr = findEntry(name, qualifier);

        if (attr == null) {
            attr = new Attribute(name, qualifier, value);

            add(attr);
        } else {
            attr.setValue(value);
        }
    }

    public Attribute findByName(String name) {
        return findEntry(name, null);
    }

    /**
     * Linear scan that returns the first match; qualifiers match when both are null or both are
     * non-null and equal, so "" and null count as different. name must be non-null because
     * name.equals is called on it.
     */
    public Attribute findEntry(String name, String qualifier) {
        Attribute result = null;
        Attribute attr;
        int len = size();

        for (int i=0; i<len; i++) {
            attr = (Attribute) get(i);

            if (name.equals(attr.getName())) {
                if ((qualifier == null && attr.getQualifier() == null) ||
                    ((qualifier != null && attr.getQualifier() != null)) && qualifier.equals(attr.getQualifier())) {
                    result = attr;

                    break;
                }
            }
        }

        return result;
    }

    public String getValueByName(String name) {
        String result = null;
        Attribute attr = findByName(name);

        if (attr != null) {
            result = attr.getValue();
        }

        return result;
    }

    public void removeByName(String name) {
        Attribute attr = findByName(name);

        if (attr != null) {
            remove(attr);
        }
    }
}
