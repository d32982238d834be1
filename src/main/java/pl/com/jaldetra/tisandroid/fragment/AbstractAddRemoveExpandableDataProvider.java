/*
 * Declares what an expandable-list data source provides: counts and items addressed by group
 * position, or by group and child position, with ids that are separate from positions. Groups and
 * children both expose display text. Subclasses also implement adding, removing and clearing
 * groups, or a single group's children, by position.
 */
package pl.com.jaldetra.tisandroid.fragment;

/**
 * The data of an expandable list: groups, each with its children, that can be added and removed
 * by position.
 */
public abstract class AbstractAddRemoveExpandableDataProvider {

    public static abstract class BaseData {

        public abstract String getText();
    }

    public static abstract class GroupData extends BaseData {

        /**
         * An id identifies the group itself, unlike its position, which changes as groups are
         * added or removed.
         */
        public abstract long getGroupId();
    }

    public static abstract class ChildData extends BaseData {

        public abstract long getChildId();
    }

    public abstract int getGroupCount();

    public abstract int getChildCount(int groupPosition);

    public abstract GroupData getGroupItem(int groupPosition);

    public abstract ChildData getChildItem(int groupPosition, int childPosition);

    public abstract void addGroupItem(int groupPosition);

    public abstract void addChildItem(int groupPosition, int childPosition);

    public abstract void removeGroupItem(int groupPosition);

    public abstract void removeChildItem(int groupPosition, int childPosition);

    public abstract void clear();

    public abstract void clearChildren(int groupPosition);
}
