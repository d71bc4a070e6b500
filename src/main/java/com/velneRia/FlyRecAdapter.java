/*
 * Turns the shared list of flight records into list rows. Each row is a horizontal LinearLayout
 * holding one TextView per entry of paddings, and each entry is used as a layout weight for the
 * column widths. The adapter keeps the selected index itself: a tap on a row stores it, rebinds
 * every row so the highlight moves, and then tells the listener.
 */
package com.velneRia;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

import unnamed.AppUtils;

/**
 * The flight-record list of lxFlySetView: one row per record with date, distance, height,
 * latitude and longitude, in columns that line up with the list's header. Tapping a row selects
 * it and reports it to listener.
 */
public class FlyRecAdapter extends BaseAdapter {
    public interface OnRecordClickListener {
        void onRecordClick(FlyRecAdapter adapter, VelneRiaHelper.AircraftState rec);
    }

    public Context context;
    public List<VelneRiaHelper.AircraftState> records;
    public OnRecordClickListener listener = null;
    /**
     * -1 matches no position, so no row is highlighted until one is tapped or set.
     */
    public int selectedIndex = -1;
    public boolean isMetric = true;
    public float itemHeight = 60;
    public float sidePadding = 0;
    /** Leading gap, then the date and the four value columns, as fractions of the row width. */
    public float[] paddings = {0, 1.6f / 5.6f, 1 / 5.6f, 1 / 5.6f, 1 / 5.6f, 1 / 5.6f};

    public FlyRecAdapter(Context context, List<VelneRiaHelper.AircraftState> records) {
        this.context = context;
        // The list is kept, not copied, so getCount and getItem see later changes once
        // notifyDataSetChanged runs.
        this.records = records;
    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
        notifyDataSetChanged();
    }

    /** Metric shows metres, otherwise feet (lxFlySetView.convertValue). */
    public void setMetric(boolean isMetric) {
        this.isMetric = isMetric;
        notifyDataSetChanged();
    }

    /** Row height and the padding at both ends of a row, in pixels. */
    public void setItemSize(float height, float padding) {
        itemHeight = height;
        sidePadding = padding;
        notifyDataSetChanged();
    }

    /**
     * The six weights line up one to one with the six texts that getView fills.
     */
    public void setPaddings(float lead, float date, float distance, float height, float latitude, float longitude) {
        paddings = new float[]{lead, date, distance, height, latitude, longitude};
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return records.size();
    }

    @Override
    public VelneRiaHelper.AircraftState getItem(int position) {
        return records.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LinearLayout row = (LinearLayout) convertView;
        // A recycled row already has its TextViews, so they are only built for a new row.
        if (row == null) {
            row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            // The first column always gets an empty string, so its weight only leaves a gap before
            // the date.
            for (int i = 0; i < paddings.length; i++) {
                TextView text = new TextView(context);
                text.setGravity(Gravity.CENTER);
                text.setTextColor(0xFFFFFFFF);
                text.setSingleLine(true);
                row.addView(text);
            }
        }
        // Height, padding and background are set again on every bind so that recycled rows pick up
        // setItemSize and a change of selection.
        row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) itemHeight));
        row.setPadding((int) sidePadding, 0, (int) sidePadding, 0);
        row.setBackgroundColor(position == selectedIndex ? 0xFF3EB2DB : 0);
        VelneRiaHelper.AircraftState rec = getItem(position);
        String unit = lxFlySetView.getUnitName(isMetric);
        String[] values = {
                "",
                AppUtils.formatTime("yyyy-MM-dd HH:mm", rec.getTime()),
                String.format(Locale.ENGLISH, "%.1f%s", lxFlySetView.convertValue(isMetric, rec.distance), unit),
                String.format(Locale.ENGLISH, "%.1f%s", lxFlySetView.convertValue(isMetric, rec.height), unit),
                String.format(Locale.ENGLISH, "%.6f", rec.position.latitude),
                String.format(Locale.ENGLISH, "%.6f", rec.position.longitude)};
        for (int i = 0; i < values.length; i++) {
            TextView text = (TextView) row.getChildAt(i);
            // Width 0 with a weight makes LinearLayout share the width between padding by weight.
            // The default weights add up to 1, so the date takes 1.6/5.6, about 28.6%, and each
            // value column about 17.9%.
            text.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, paddings[i]));
            // The text is a third of the row height, for example 19.8 px in a 60 px row.
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, itemHeight * 0.33f);
            text.setText(values[i]);
        }
        // A new listener on each bind holds this position, so a reused row never reports the
        // record it showed before.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The highlight is redrawn before the listener hears of the tap.
                setSelectedIndex(position);
                if (listener != null) {
                    listener.onRecordClick(FlyRecAdapter.this, getItem(position));
                }
            }
        });
        return row;
    }
}
