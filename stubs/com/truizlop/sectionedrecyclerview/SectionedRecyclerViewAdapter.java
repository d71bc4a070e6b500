/*
 * Stand-in for SectionedRecyclerViewAdapter of the library com.truizlop.sectionedrecyclerview
 * (not served here). Only what the album grid (lxHfvAdapter) uses: each section is one header,
 * getItemCountForSection items and an optional footer, laid out one after the other in
 * RecyclerView positions.
 */
package com.truizlop.sectionedrecyclerview;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Positions are mapped to sections by walking every section on each call through locate, while the
 * library precomputes these lookups into arrays and rebuilds them when the adapter's data changes.
 */
public abstract class SectionedRecyclerViewAdapter<H extends RecyclerView.ViewHolder, VH extends RecyclerView.ViewHolder, F extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    protected static final int TYPE_SECTION_HEADER = -1;
    protected static final int TYPE_SECTION_FOOTER = -2;
    protected static final int TYPE_ITEM = -3;

    protected abstract int getSectionCount();

    protected abstract int getItemCountForSection(int section);

    protected abstract boolean hasFooterInSection(int section);

    protected abstract H onCreateSectionHeaderViewHolder(ViewGroup parent, int viewType);

    protected abstract F onCreateSectionFooterViewHolder(ViewGroup parent, int viewType);

    protected abstract VH onCreateItemViewHolder(ViewGroup parent, int viewType);

    protected abstract void onBindSectionHeaderViewHolder(H holder, int section);

    protected abstract void onBindSectionFooterViewHolder(F holder, int section);

    protected abstract void onBindItemViewHolder(VH holder, int section, int position);

    @Override
    public int getItemCount() {
        int count = 0;
        int sections = getSectionCount();
        for (int s = 0; s < sections; s++) {
            count += 1 + getItemCountForSection(s) + (hasFooterInSection(s) ? 1 : 0);
        }
        return count;
    }

    /**
     * Returns {section, index} for an adapter position: index -1 is the header, 0..n-1 the items
     * and n the footer. For sections of 3 and 2 items without footers, position 5 is {1, 0}.
     */
    protected int[] locate(int position) {
        int sections = getSectionCount();
        int start = 0;
        for (int s = 0; s < sections; s++) {
            int items = getItemCountForSection(s);
            int size = 1 + items + (hasFooterInSection(s) ? 1 : 0);
            if (position < start + size) {
                return new int[]{s, position - start - 1};
            }
            start += size;
        }
        return new int[]{-1, -1};
    }

    public boolean isSectionHeaderPosition(int position) {
        return locate(position)[1] == -1;
    }

    public boolean isSectionFooterPosition(int position) {
        int[] at = locate(position);
        return at[0] >= 0 && at[1] == getItemCountForSection(at[0]);
    }

    @Override
    public int getItemViewType(int position) {
        if (isSectionHeaderPosition(position)) {
            return TYPE_SECTION_HEADER;
        }
        return isSectionFooterPosition(position) ? TYPE_SECTION_FOOTER : TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_SECTION_HEADER) {
            return onCreateSectionHeaderViewHolder(parent, viewType);
        }
        if (viewType == TYPE_SECTION_FOOTER) {
            return onCreateSectionFooterViewHolder(parent, viewType);
        }
        return onCreateItemViewHolder(parent, viewType);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int[] at = locate(position);
        if (at[1] == -1) {
            onBindSectionHeaderViewHolder((H) holder, at[0]);
        } else if (at[1] == getItemCountForSection(at[0])) {
            onBindSectionFooterViewHolder((F) holder, at[0]);
        } else {
            onBindItemViewHolder((VH) holder, at[0], at[1]);
        }
    }
}
