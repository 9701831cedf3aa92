/*
 * Renders the attendance table for one slot, showing each member's roll number, name and a present
 * column. The present state is not kept here: it is read from and written to a
 * SlotAttendanceDataSource keyed by the member's id. In edit mode the present cell is a live
 * CheckBox; in read mode it is a Yes or No label, and setReadMode redraws the table when the mode
 * switches.
 */
package com.pelnomex.messagingapp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.model.login.UserModel;

import de.codecrafters.tableview.TableDataAdapter;

import java.util.List;

/**
 * Adapter for the member attendance table
 */
public class MemberAttendanceInfoAdapter extends TableDataAdapter<UserModel> {
    private boolean isReadMode = false;
    private SlotAttendanceDataSource dataSource;

    public MemberAttendanceInfoAdapter(Context context, List<UserModel> users, boolean isReadMode, SlotAttendanceDataSource dataSource) {
        super(context, users);
        this.isReadMode = isReadMode;
        this.dataSource = dataSource;
    }

    /**
     * notifyDataSetChanged makes the table rebuild every cell, so the present column swaps between
     * checkboxes and labels.
     */
    public void setReadMode(boolean readMode) {
        isReadMode = readMode;
        notifyDataSetChanged();
    }

    public boolean isReadMode() {
        return isReadMode;
    }

    @Override
    public View getCellView(int rowIndex, int columnIndex, ViewGroup parentView) {
        final UserModel user = getRowData(rowIndex);
        TextView renderedView = (TextView) LayoutInflater.from(parentView.getContext())
                .inflate(R.layout.cell_member_assmt_report, parentView, false);

        switch (columnIndex) {
            case 0:
                renderedView.setText(user.getRollNo());
                break;
            case 1:
                renderedView.setText(user.getName());
                break;
            case 2:
                if (!isReadMode) {
                    // A new CheckBox replaces the inflated cell. Its state is set before the
                    // listener is attached, so showing the saved value does not write it back to
                    // the data source.
                    CheckBox checkBox = new CheckBox(parentView.getContext());
                    checkBox.setChecked(dataSource.isPresent(user.getId()));
                    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                            dataSource.setPresentStatus(user.getId(), isChecked);
                        }
                    });

                    return checkBox;
                } else {
                    renderedView.setText(dataSource.isPresent(user.getId()) ? R.string.yes : R.string.no);
                }
                break;
        }

        return renderedView;
    }


    /**
     * Holds the present status per member id. The adapter reads it when drawing a cell and writes
     * to it whenever a checkbox is toggled.
     */
    public interface SlotAttendanceDataSource {
        boolean isPresent(String childId);
        void setPresentStatus(String childId, boolean present);
    }

}
