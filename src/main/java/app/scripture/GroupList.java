package app.scripture;

import java.util.ArrayList;
import java.util.List;

public class GroupList {
    private final List<Group> groups;

    /**
     * Create an empty group list object.
     */
    public GroupList() {
        groups = new ArrayList<>();
    }

    /**
     * Add a new list group.
     *
     * @param name Group name.
     * @return New group.
     */
    public Group addGroup(String name) {
        Group group = new Group(name);
        groups.add(group);

        return group;
    }

    /**
     * Remove list of groups.
     */
    public void clearGroups() {
        groups.clear();
    }

    /**
     * Return group at index.
     *
     * @param index Index to check.
     * @return Group at index, or null if index is past the end.
     */
    public Group getGroup(int index) {
        // A negative index is not guarded and will throw from the list.
        return (index < groups.size()) ? groups.get(index) : null;
    }

    /**
     * Return the group matching name, added when there is none.
     */
    public Group getGroup(String name) {
        int index = indexOfGroup(name);
        return index >= 0 ? groups.get(index) : addGroup(name);
    }

    /**
     * Find index of group matching name.
     * @param name Name of group.
     * @return index of group matching name, or -1 if match is not found.
     */
    public int indexOfGroup(String name) {
        int index = -1;

        // quick search for list name
        for (int i = 0; i < groups.size(); i++) {
            if (name.equalsIgnoreCase(groups.get(i).getName())) {
                return i;
            }
        }

        // search with trimmed name
        for (int i = 0; i < groups.size(); i++) {
            if (name.equalsIgnoreCase(groups.get(i).getTrimmedName())) {
                return i;
            }
        }

        return index;
    }

    public boolean hasNoGroups() {
        return groups.isEmpty();
    }
}
