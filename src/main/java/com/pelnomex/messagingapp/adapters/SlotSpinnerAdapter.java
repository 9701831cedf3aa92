/*
 * Shows SlotMeta items in a spinner through ArrayAdapter, which puts each item's toString() into
 * the TextView with the given id in the given layout.
 */
package com.pelnomex.messagingapp.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;

import com.pelnomex.messagingapp.model.attendance.SlotMeta;

import java.util.List;

public class SlotSpinnerAdapter extends ArrayAdapter<SlotMeta> {

    public SlotSpinnerAdapter(@NonNull Context context, int resource, int textViewResourceId, @NonNull List<SlotMeta> objects) {
        super(context, resource, textViewResourceId, objects);
    }
}
