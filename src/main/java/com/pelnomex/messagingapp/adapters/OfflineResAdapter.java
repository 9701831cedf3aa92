/*
 * Lists offline resources as rows with a picto, a title and a delete icon. When a listener was
 * given, tapping the icon reports the resource as deleted, and tapping elsewhere on the row
 * reports it as selected. The adapter never removes rows itself, so the listener must change the
 * list and notify.
 */
package com.pelnomex.messagingapp.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.model.offline.OfflineResource;

import java.util.ArrayList;
import java.util.List;

public class OfflineResAdapter extends RecyclerView.Adapter<OfflineResAdapter.OfflineResViewHolder> {

    public interface OnOfflineResSelectedListener {
        void onOfflineResSelected(OfflineResource resource);
        void onOfflineResDeleted(OfflineResource resource);
    }

    /**
     * The constructor always overwrites this initial list with the one passed in.
     */
    private List<OfflineResource> offlineResList = new ArrayList<>();
    private OnOfflineResSelectedListener onOfflineResSelectedListener;

    public OfflineResAdapter(List<OfflineResource> offlineResList, OnOfflineResSelectedListener onOfflineResSelectedListener) {
        this.offlineResList = offlineResList;
        this.onOfflineResSelectedListener = onOfflineResSelectedListener;
    }

    @Override
    public OfflineResViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_les_plan, parent, false);
        return new OfflineResViewHolder(view);
    }

    @Override
    public void onBindViewHolder(OfflineResViewHolder holder, int position) {
        OfflineResource resource = offlineResList.get(position);
        // getPicto is used as a drawable resource id.
        holder.ivPicto.setImageResource(resource.getPicto());
        holder.tvTitle.setText(resource.getName());
    }

    @Override
    public int getItemCount() {
        return offlineResList.size();
    }

    class OfflineResViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        ImageView ivPicto, ivDelete;
        TextView tvTitle;

        OfflineResViewHolder(View view) {
            super(view);
            tvTitle = view.findViewById(R.id.tv_title);
            ivPicto = view.findViewById(R.id.iv_picto);
            ivPicto.setBackgroundResource(R.drawable.shape_dark_accent_circle);
            // The delete icon reuses the layout's iv_share view, so onClick tells the two taps
            // apart by that id.
            ivDelete = view.findViewById(R.id.iv_share);
            ivDelete.setVisibility(View.VISIBLE);
            ivDelete.setImageResource(R.drawable.ic_delete_accent);
            // Click handlers are attached only when a listener exists at creation; without one,
            // rows and icons ignore taps.
            if (onOfflineResSelectedListener != null)
            {
                view.setOnClickListener(this);
                 ivDelete.setOnClickListener(this);
            }
        }

        @Override
        public void onClick(View v) {
            // A row being removed has no position any more.
            if (getAdapterPosition() == RecyclerView.NO_POSITION)
                return;
            if (onOfflineResSelectedListener != null)
            {
                if (v.getId() == R.id.iv_share)
                {
                    // The index comes from the current adapter position, which the guard above has
                    // shown to be valid.
                    onOfflineResSelectedListener.onOfflineResDeleted(offlineResList.get(getAdapterPosition()));
                }
                else
                {
                    // Any other clicked view, in practice the row itself, lands here.
                    onOfflineResSelectedListener.onOfflineResSelected(offlineResList.get(getAdapterPosition()));
                }
            }
        }
    }
}
