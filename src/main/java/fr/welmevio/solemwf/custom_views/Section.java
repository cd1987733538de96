package fr.welmevio.solemwf.custom_views;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import fr.welmevio.solemwf.R;

/**
 * One section of a {@link SectionedRecyclerViewAdapter}: an optional header, the content items and
 * an optional footer, each inflated from the layout given to the constructor. A hidden section takes
 * no position in the list.
 */
public abstract class Section {

    private final int headerResourceId;
    private final int footerResourceId;
    private final int itemResourceId;

    private boolean visible = true;
    private boolean hasHeader;

    /**
     * A section with items only.
     */
    public Section(int itemResourceId) {
        this(0, 0, itemResourceId);
    }

    /**
     * A section with a header above its items.
     */
    public Section(int headerResourceId, int itemResourceId) {
        this(headerResourceId, 0, itemResourceId);
    }

    /**
     * A section with a header, its items, then a footer.
     */
    public Section(int headerResourceId, int footerResourceId, int itemResourceId) {
        this.headerResourceId = headerResourceId;
        this.footerResourceId = footerResourceId;
        this.itemResourceId = itemResourceId;
        this.hasHeader = headerResourceId != 0;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setHasHeader(boolean hasHeader) {
        this.hasHeader = hasHeader;
    }

    boolean hasHeader() {
        return hasHeader && headerResourceId != 0;
    }

    boolean hasFooter() {
        return footerResourceId != 0;
    }

    int getHeaderResourceId() {
        return headerResourceId;
    }

    int getFooterResourceId() {
        return footerResourceId;
    }

    /**
     * Layout of the item at this position in the section; the one given to the constructor unless
     * overridden.
     */
    public int getItemResourceId(int position) {
        return itemResourceId;
    }

    /**
     * Positions this section takes in the list: header, items and footer; 0 when hidden.
     */
    int getSectionItemsTotal() {
        if (!visible) {
            return 0;
        }
        return (hasHeader() ? 1 : 0) + getContentItemsTotal() + (hasFooter() ? 1 : 0);
    }

    /**
     * Number of content items, without header and footer.
     */
    public abstract int getContentItemsTotal();

    /**
     * View type of the item at this position in the section; items of different types get
     * separate holders.
     */
    public int getItemViewTypeForPosition(int position) {
        return 0;
    }

    public abstract RecyclerView.ViewHolder getItemViewHolder(View view, int viewType);

    public abstract void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position);

    public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
        return new HeaderViewHolder(view);
    }

    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
    }

    public RecyclerView.ViewHolder getFooterViewHolder(View view) {
        return new FooterViewHolder(view);
    }

    public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
    }

    /**
     * Holder for a header; tvTitle is the view with id tvTitle (the custom_header title), or null.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public final TextView tvTitle;

        public HeaderViewHolder(View view) {
            super(view);
            tvTitle = view.findViewById(R.id.tvTitle);
        }
    }

    /**
     * Holder for a footer.
     */
    public static class FooterViewHolder extends RecyclerView.ViewHolder {
        public FooterViewHolder(View view) {
            super(view);
        }
    }
}
