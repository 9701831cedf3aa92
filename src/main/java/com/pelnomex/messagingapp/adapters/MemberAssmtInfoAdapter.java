/*
 * Fills a two-column results table with one row per member, where each row's pair holds the
 * member's name and an integer that is either a survey status or an assessment score.
 */
package com.pelnomex.messagingapp.adapters;

import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.app.PelnomexApp;

import de.codecrafters.tableview.TableDataAdapter;

import java.util.List;

/**
 * Adapter for the table of member assessment or survey results.
 */
public class MemberAssmtInfoAdapter extends TableDataAdapter<Pair<String, Integer>> {
    private boolean isSurvey;

    public MemberAssmtInfoAdapter(final Context context, final List<Pair<String, Integer>> data, boolean isSurvey) {
        super(context, data);
        this.isSurvey = isSurvey;
    }

    @Override
    public View getCellView(int rowIndex, int columnIndex, ViewGroup parentView) {
        // Each call inflates a new TextView for the cell; a column index other than 0 or 1 returns
        // it empty.
        Pair<String, Integer> pairData = getRowData(rowIndex);
        TextView renderedView = (TextView) LayoutInflater.from(parentView.getContext())
                .inflate(R.layout.cell_member_assmt_report, parentView, false);

        switch (columnIndex) {
            case 0:
                renderedView.setText(pairData.first);
                break;
            case 1:
                // For a survey, 1 means completed and any other value means not completed. For an
                // assessment, a value of at most 100 is shown as a percentage, so 85 renders as
                // "85%".
                int scoreOrStatus = pairData.second;
                if (isSurvey) {
                    renderedView.setText(PelnomexApp.getPelnomexString(scoreOrStatus == 1 ? R.string.completed : R.string.not_completed));
                } else {
                    // A score above 100 marks an assessment that was not attempted
                    if (scoreOrStatus > 100) {
                        renderedView.setText(parentView.getContext().getString(R.string.not_attempted));
                    } else {
                        String renderedValue = scoreOrStatus + "%";
                        renderedView.setText(renderedValue);
                    }
                }
                break;
        }

        return renderedView;
    }

}
