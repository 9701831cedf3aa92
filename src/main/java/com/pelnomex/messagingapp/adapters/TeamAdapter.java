/*
 * Lists teams by name and highlights the row whose id matches selectedTeamId, ignoring case, with
 * a light primary background and a check icon. setTeams and setSelectedTeamId each redraw every
 * row. Tapping a row passes its team to the listener.
 */
package com.pelnomex.messagingapp.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.model.group.TeamModel;

import java.util.ArrayList;

public class TeamAdapter extends RecyclerView.Adapter {

    /**
     * The list starts empty, so nothing shows until setTeams. setTeams must not get null, because
     * getItemCount calls size on it.
     */
    private ArrayList<TeamModel> teams = new ArrayList<>();
    private String selectedTeamId = "";
    private OnTeamSelectedListener teamSelectedListener;
    /**
     * Binding sets this to the last bound team that matched selectedTeamId. Only bound rows are
     * seen, so it depends on what has scrolled into view.
     */
    private TeamModel previousSelectedTeam;

    public interface OnTeamSelectedListener {
        void onTeamSelected(TeamModel team);
    }

    public TeamAdapter(OnTeamSelectedListener listener) {
        this.teamSelectedListener = listener;
    }

    public void setTeams(ArrayList<TeamModel> teams) {
        this.teams = teams;
        // This is a full refresh, since a new list can differ at any position.
        notifyDataSetChanged();
    }

    public void setSelectedTeamId(String selectedTeamId) {
        this.selectedTeamId = selectedTeamId;
        // The old and new highlighted rows can be anywhere, so every row is rebound.
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_team, parent, false);
        return new TeamViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        TeamViewHolder teamViewHolder = (TeamViewHolder) holder;
        TeamModel team = teams.get(position);
        teamViewHolder.tvName.setText(team.getMeta().getName());
        // getId must not be null. A null selectedTeamId matches no team, since equalsIgnoreCase
        // returns false for null.
        if (team.getId().equalsIgnoreCase(selectedTeamId)) {
            previousSelectedTeam = team;
            teamViewHolder.itemView.setBackgroundColor(ContextCompat.getColor(teamViewHolder.context, R.color.colorPrimaryLight));
            teamViewHolder.ivCheck.setVisibility(View.VISIBLE);
        } else {
            // Both branches set the background and the check, so a recycled row never keeps an old
            // highlight.
            teamViewHolder.itemView.setBackgroundColor(Color.WHITE);
            teamViewHolder.ivCheck.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return teams.size();
    }

    private class TeamViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * Shadows the inherited itemView field; both refer to the same row view.
         */
        View itemView;
        TextView tvName;
        ImageView ivCheck;
        Context context;

        TeamViewHolder(View itemView) {
            super(itemView);
            context = itemView.getContext();
            this.itemView = itemView;
            tvName = itemView.findViewById(R.id.tv_name);
            ivCheck = itemView.findViewById(R.id.iv_check);
            this.itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // A click only reports the team. The highlight moves only when the caller passes the
            // id to setSelectedTeamId. Until a full refresh is laid out the row has no position.
            if (getAdapterPosition() == RecyclerView.NO_POSITION)
                return;
            TeamModel team = teams.get(getAdapterPosition());
            if (teamSelectedListener != null) {
                teamSelectedListener.onTeamSelected(team);
            }
        }
    }
}
