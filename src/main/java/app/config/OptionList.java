/*
 * A list of ThemeColor options searched by name.
 */
package app.config;

import java.util.ArrayList;

public class OptionList extends ArrayList {

    public boolean hasOption(String name) {
        return (findOption(name) != null);
    }

    public ThemeColor findOption(String name) {

        ThemeColor option;

        int max = size();

        for (int i = 0; i < max; i++) {

            option = (ThemeColor) get(i);

            // The comparison ignores case, and name must not be null; the first matching option in
            // list order is returned.
            if (name.equalsIgnoreCase(option.getName())) {
                return option;
            }

        }

        return null;

    }

}
