/*
 * Holds one stack entry, an integer type with an optional name, and compares entries by value.
 */
package app.html;

public class TagEntry {

    private int type;
    private String name;

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public boolean hasName() {
        return StringUtils.isNotEmpty(name);
    }

    public void setName(String nme) {
        name = nme;
    }

    public void setType(int typ) {
        type = typ;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof TagEntry) {
            TagEntry tg = (TagEntry) obj;

            if (tg.getType() == getType()) {
                boolean res;

                // A null name and an empty one both count as no name, so entries of the same type
                // with null and empty names are equal.
                if (tg.hasName() && hasName()) {
                    res = tg.getName().equals(getName());
                } else {
                    res = !tg.hasName() && !hasName();
                }

                if (res) {
                    return true;
                }
            }
        }

        return false;
    }
}
