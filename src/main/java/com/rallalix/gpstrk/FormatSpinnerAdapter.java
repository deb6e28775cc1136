/*
 * Backs the export-format spinner with five fixed format names. The closed spinner shows the plain
 * name at a position, while the drop-down shows the same position from a second array in which the
 * KMZ and eKMZ entries carry the localized with-photo suffix. Both arrays must therefore keep the
 * same order and length.
 */
package com.rallalix.gpstrk;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.rallalix.gpstrkmini_android.R;

class FormatSpinnerAdapter extends BaseAdapter implements SpinnerAdapter
{
    /**
     * The context must be an Activity, because rows are inflated with its layout inflater; any
     * other Context fails this cast.
     */
    FormatSpinnerAdapter(Context context)
    {
        activity = (Activity)context;
        String withPhoto = " " + activity.getString(R.string.WithPhoto);
        // Indices 1 and 3 are KMZ and eKMZ, so index 1 becomes "KMZ" plus a space and the
        // WithPhoto text. Each adapter owns its own array, so building several adapters never
        // stacks suffixes.
        labelsWithPhoto[1] += withPhoto;
        labelsWithPhoto[3] += withPhoto;
    }

    public String getLabel(int which)
    {
        // An index outside 0 to 4 throws ArrayIndexOutOfBoundsException.
        return labels[which];
    }

    // IMPLEMENT BaseAdapter
    @Override
    public int getCount()
    {
        return labels.length;
    }

    // IMPLEMENT BaseAdapter
    @Override
    public Object getItem(int i)
    {
        return getLabel(i);
    }

    // IMPLEMENT BaseAdapter
    @Override
    public long getItemId(int i)
    {
        // Every item has id 0, so callers must identify a choice by its position.
        return 0;
    }

    // IMPLEMENT BaseAdapter
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {
        // A new row is inflated on every call, and convertView is never reused.
        TextView row = (TextView)activity.getLayoutInflater().inflate(
                            R.layout.spinner_text,
                            null,
                            false);
        row.setText(labelsWithPhoto[position]);
        return row;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        TextView row = (TextView)activity.getLayoutInflater().inflate(
                            R.layout.spinner_text,
                            null,
                            false);
        row.setText(labels[position]);
        return row;
    }

    Activity activity;
    String[] labels = new String[]{
                                        "KML",
                                        "KMZ",
                                        "eKML",
                                        "eKMZ",
                                        "GPX",
                                    };
    String[] labelsWithPhoto = new String[]{
                                        "KML",
                                        "KMZ",
                                        "eKML",
                                        "eKMZ",
                                        "GPX",
                                    };
}
