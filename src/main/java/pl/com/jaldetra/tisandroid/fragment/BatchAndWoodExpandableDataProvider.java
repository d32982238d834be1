/*
 * Backs a two-level expandable list where each group is a batch record and its children are wood
 * records. The data is a caller-supplied list of GroupSet entries, each pairing one BatchData with
 * its own list of WoodData. Counts and lookups index into that list first by group position, then
 * by child position. Removals and clears change the list in place. The add methods here do
 * nothing, so children enter a group only through GroupSet's own add methods.
 */
package pl.com.jaldetra.tisandroid.fragment;

import java.util.LinkedList;
import java.util.List;

public class BatchAndWoodExpandableDataProvider extends AbstractAddRemoveExpandableDataProvider {
    /**
     * This is the constructor's list itself, not a copy, so every removal and clear below also
     * changes the caller's list.
     */
    private List<GroupSet> mData;

    public BatchAndWoodExpandableDataProvider(List<GroupSet> data) {
        mData = data;
    }

    public static final class BatchData extends GroupData {

        private final long batchId;
        private final long blockId;
        private final String companyName;
        private final String startDate;
        private final String endDate;
        private final String description;
        private final long statusId;
        private final String blockIdentify;

        BatchData(
                long batchId,
                long blockId,
                String companyName,
                String startDate,
                String endDate,
                String description,
                long statusId,
                String blockIdentify) {
            this.batchId = batchId;
            this.blockId = blockId;
            this.companyName = companyName;
            this.startDate = startDate;
            this.endDate = endDate;
            this.description = description;
            this.statusId = statusId;
            this.blockIdentify = blockIdentify;
        }

        @Override
        public long getGroupId() {
            return batchId;
        }

        @Override
        public String getText() {
            // A group is labelled by its batch start date, not by its id.
            return startDate;
        }

        public long getBatchId() {
            return batchId;
        }

        public long getBlockId() {
            return blockId;
        }

        public String getCompanyName() {
            return companyName;
        }

        public String getStartDate() {
            return startDate;
        }

        public String getBlockIdentify() {
            return blockIdentify;
        }
    }

    public static final class WoodData extends ChildData {

        private final long woodId;
        private final long batchId;
        private final long blockId;
        private final long speciesId;
        private final double diameterOld;
        private final double diameter;
        private final double heightOld;
        private final double height;
        private final double weightOld;
        private final double weight;
        private final String woodIdentifyId;
        private final String trackingNumber;
        private final boolean cutted;

        WoodData(final long woodId,
                 final long batchId,
                 final long blockId,
                 final long speciesId,
                 final double diameterOld,
                 final double diameter,
                 final double heightOld,
                 final double height,
                 final double weightOld,
                 final double weight,
                 final String woodIdentifyId,
                 final String trackingNumber,
                 final int cutted
        ) {
            this.woodId = woodId;
            this.batchId = batchId;
            this.blockId = blockId;
            this.speciesId = speciesId;
            this.diameterOld = diameterOld;
            this.diameter = diameter;
            this.heightOld = heightOld;
            this.height = height;
            this.weightOld = weightOld;
            this.weight = weight;
            this.woodIdentifyId = woodIdentifyId;
            this.trackingNumber = trackingNumber;
            // The stored flag counts as cut only when positive: 1 gives true, while 0 or -1 give
            // false.
            this.cutted = cutted > 0;
        }


        @Override
        public long getChildId() {
            return woodId;
        }

        @Override
        public String getText() {
            // A child is labelled by its wood id as decimal text, so an id of 42 gives "42".
            return String.valueOf(woodId);
        }

        public long getBatchId() {
            return batchId;
        }

        public boolean isCuttedOut() {
            // Only the current measurements are checked; the old ones are ignored. With height 0,
            // weight 0 and diameter 3.5 the result is true even when the flag is false.
            return height > 0 || weight > 0 || diameter > 0 || cutted;
        }
    }

    public static class GroupSet {

        private List<WoodData> mChildren;
        private BatchData mGroup;

        public GroupSet(final BatchData group) {
            mGroup = group;
            // Each group starts with no children.
            mChildren = new LinkedList<WoodData>();
        }

        /**
         * Later children shift up by one. The position must lie between 0 and the current size, or
         * List.add throws IndexOutOfBoundsException.
         */
        public void addNewChildData(final int position, final WoodData child) {
            mChildren.add(position, child);
        }

        public void addNewChildDataIfBatchIsCorrect(final WoodData child) {
            // A child from another batch is dropped without notice. Offering a wood with batchId 7
            // to the group for batch 5 leaves the group unchanged.
            if (mGroup.batchId == child.batchId) {
                mChildren.add(child);
            }
        }
    }

    @Override
    public int getGroupCount() {
        return mData.size();
    }

    @Override
    public int getChildCount(int groupPosition) {
        // There is no explicit range check here, so an out-of-range group position fails inside
        // List.get.
        return mData.get(groupPosition).mChildren.size();
    }

    @Override
    public GroupData getGroupItem(int groupPosition) {
        // Valid positions run from 0 to getGroupCount() - 1, and the message reports the position
        // that was rejected.
        if (groupPosition < 0 || groupPosition >= getGroupCount()) {
            throw new IndexOutOfBoundsException("groupPosition = " + groupPosition);
        }

        return mData.get(groupPosition).mGroup;
    }

    @Override
    public ChildData getChildItem(int groupPosition, int childPosition) {
        if (groupPosition < 0 || groupPosition >= getGroupCount()) {
            throw new IndexOutOfBoundsException("groupPosition = " + groupPosition);
        }

        final List<WoodData> children = mData.get(groupPosition).mChildren;

        // Child positions are checked against this group's own child count, not against any other
        // group's.
        if (childPosition < 0 || childPosition >= children.size()) {
            throw new IndexOutOfBoundsException("childPosition = " + childPosition);
        }

        return children.get(childPosition);
    }

    @Override
    public void addGroupItem(int groupPosition) {
    }

    @Override
    public void addChildItem(int groupPosition, int childPosition) {
    }

    @Override
    public void removeGroupItem(int groupPosition) {
        // Removes by index, so every later group moves down one position.
        mData.remove(groupPosition);
    }

    @Override
    public void removeChildItem(int groupPosition, int childPosition) {
        // Because childPosition is an int, List.remove(int) runs and deletes the child at that
        // index, not a matching object.
        mData.get(groupPosition).mChildren.remove(childPosition);
    }

    @Override
    public void clear() {
        // Empties the shared list, so the caller's list and getGroupCount() both drop to zero.
        mData.clear();
    }

    @Override
    public void clearChildren(int groupPosition) {
        // Keeps the group but drops all of its children, so getChildCount for this position then
        // returns 0.
        mData.get(groupPosition).mChildren.clear();
    }
}
