package fr.welmevio.solemwf.custom_views;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * RecyclerView adapter that shows its sections one after another, in the order they were added,
 * each keyed by a tag. A visible section shows its header, then its items, then its footer.
 */
public class SectionedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /** Values of getSectionItemViewType. */
    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_FOOTER = 1;
    private static final int VIEW_TYPE_ITEM = 2;

    private final LinkedHashMap<String, Section> sections = new LinkedHashMap<>();

    /** Adapter view types handed out so far: index = view type. */
    private final List<ViewTypeKey> viewTypeKeys = new ArrayList<>();
    private final Map<ViewTypeKey, Integer> viewTypeIds = new HashMap<>();

    public SectionedRecyclerViewAdapter() {
    }

    /**
     * Adds a section at the end, or replaces the section already under this tag in its place.
     */
    public void addSection(String tag, Section section) {
        sections.put(tag, section);
    }

    public Section getSection(String tag) {
        return sections.get(tag);
    }

    /**
     * The sections by tag, in display order.
     */
    public Map<String, Section> getSectionsMap() {
        return sections;
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (Section section : sections.values()) {
            count += section.getSectionItemsTotal();
        }
        return count;
    }

    /**
     * The section shown at this adapter position, or null when there is none.
     */
    public Section getSectionForPosition(int position) {
        Slot slot = findSlot(position);
        return slot == null ? null : slot.section;
    }

    /**
     * What this adapter position shows in its section: 0 for a header, 1 for a footer, 2 for an
     * item, -1 when the position is outside the list.
     */
    public int getSectionItemViewType(int position) {
        Slot slot = findSlot(position);
        return slot == null ? -1 : slot.kind;
    }

    @Override
    public int getItemViewType(int position) {
        Slot slot = findSlot(position);
        if (slot == null) {
            throw new IndexOutOfBoundsException("Invalid position " + position);
        }
        ViewTypeKey key;
        switch (slot.kind) {
            case VIEW_TYPE_HEADER:
                key = new ViewTypeKey(slot.section, VIEW_TYPE_HEADER, 0, slot.section.getHeaderResourceId());
                break;
            case VIEW_TYPE_FOOTER:
                key = new ViewTypeKey(slot.section, VIEW_TYPE_FOOTER, 0, slot.section.getFooterResourceId());
                break;
            default:
                key = new ViewTypeKey(slot.section, VIEW_TYPE_ITEM,
                        slot.section.getItemViewTypeForPosition(slot.positionInSection),
                        slot.section.getItemResourceId(slot.positionInSection));
                break;
        }
        Integer id = viewTypeIds.get(key);
        if (id == null) {
            id = viewTypeKeys.size();
            viewTypeKeys.add(key);
            viewTypeIds.put(key, id);
        }
        return id;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewTypeKey key = viewTypeKeys.get(viewType);
        View view = LayoutInflater.from(parent.getContext()).inflate(key.layoutResourceId, parent, false);
        switch (key.kind) {
            case VIEW_TYPE_HEADER:
                return key.section.getHeaderViewHolder(view);
            case VIEW_TYPE_FOOTER:
                return key.section.getFooterViewHolder(view);
            default:
                return key.section.getItemViewHolder(view, key.itemViewType);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Slot slot = findSlot(position);
        if (slot == null) {
            throw new IndexOutOfBoundsException("Invalid position " + position);
        }
        switch (slot.kind) {
            case VIEW_TYPE_HEADER:
                slot.section.onBindHeaderViewHolder(holder);
                break;
            case VIEW_TYPE_FOOTER:
                slot.section.onBindFooterViewHolder(holder);
                break;
            default:
                slot.section.onBindItemViewHolder(holder, slot.positionInSection);
                break;
        }
    }

    /**
     * Finds the section, the kind of row and the item index shown at an adapter position.
     */
    private Slot findSlot(int position) {
        if (position < 0) {
            return null;
        }
        int start = 0;
        for (Section section : sections.values()) {
            int total = section.getSectionItemsTotal();
            if (position < start + total) {
                int offset = position - start;
                if (section.hasHeader()) {
                    if (offset == 0) {
                        return new Slot(section, VIEW_TYPE_HEADER, -1);
                    }
                    offset--;
                }
                if (section.hasFooter() && position == start + total - 1) {
                    return new Slot(section, VIEW_TYPE_FOOTER, -1);
                }
                return new Slot(section, VIEW_TYPE_ITEM, offset);
            }
            start += total;
        }
        return null;
    }

    /** A position resolved to its section. */
    private static class Slot {
        final Section section;
        final int kind;
        final int positionInSection;

        Slot(Section section, int kind, int positionInSection) {
            this.section = section;
            this.kind = kind;
            this.positionInSection = positionInSection;
        }
    }

    /** What an adapter view type stands for: section, kind of row, item type and layout. */
    private static class ViewTypeKey {
        final Section section;
        final int kind;
        final int itemViewType;
        final int layoutResourceId;

        ViewTypeKey(Section section, int kind, int itemViewType, int layoutResourceId) {
            this.section = section;
            this.kind = kind;
            this.itemViewType = itemViewType;
            this.layoutResourceId = layoutResourceId;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof ViewTypeKey)) {
                return false;
            }
            ViewTypeKey other = (ViewTypeKey) o;
            return section == other.section && kind == other.kind
                    && itemViewType == other.itemViewType && layoutResourceId == other.layoutResourceId;
        }

        @Override
        public int hashCode() {
            int h = System.identityHashCode(section);
            h = 31 * h + kind;
            h = 31 * h + itemViewType;
            return 31 * h + layoutResourceId;
        }
    }
}
