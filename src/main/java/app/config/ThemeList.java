/*
 * A list of Theme objects that can be created by name and found again by name.
 */
package app.config;

import java.util.ArrayList;

public class ThemeList extends ArrayList {

    public Theme addTheme(String name) {

        Theme theme = new Theme(name);

        this.add(theme);

        return theme;

    }

    public Theme findTheme(String name) {

        Theme theme;

        int max = size();

        for (int i = 0; i < max; i++) {

            theme = (Theme) get(i);

            // The match is exact and case-sensitive; with duplicate names the first added theme is
            // returned, and null means none was found.
            if (theme.getName().equals(name)) {
                return theme;
            }

        }

        return null;

    }

}
