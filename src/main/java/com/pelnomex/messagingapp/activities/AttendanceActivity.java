package com.pelnomex.messagingapp.activities;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.util.Pair;

import com.android.volley.VolleyError;
import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.adapters.MemberAttendanceInfoAdapter;
import com.pelnomex.messagingapp.adapters.SlotSpinnerAdapter;
import com.pelnomex.messagingapp.model.attendance.SlotMeta;
import com.pelnomex.messagingapp.model.group.GroupModel;
import com.pelnomex.messagingapp.model.login.UserModel;
import com.pelnomex.messagingapp.providers.AttendanceProvider;
import com.pelnomex.messagingapp.providers.GroupProvider;
import com.pelnomex.messagingapp.providers.UsageHandler;
import com.pelnomex.messagingapp.utils.PelnomexUtils;

import de.codecrafters.tableview.SortableTableView;
import de.codecrafters.tableview.toolkit.SimpleTableHeaderAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;

/**
 * An admin takes the attendance of a group's members for one slot and date: the members are marked
 * present or absent in a table and submitted, or an existing record is shown and can be updated.
 * Started from the home screen's attendance box with the group as PARAM_GROUP_DATA_JSON.
 */
public class AttendanceActivity extends PelnomexBaseActivity implements AttendanceProvider.AttendanceApiResultListener,
        MemberAttendanceInfoAdapter.SlotAttendanceDataSource, GroupProvider.MemberProfileResultListener,
        AdapterView.OnItemSelectedListener, View.OnClickListener, DatePickerDialog.OnDateSetListener {

    private static final String TAG = "AttendanceActivity";

    private Spinner spnSlot;
    private TextView tvDate;
    private Button btnSubmit;
    private SortableTableView sortableTableView;

    private GroupModel mGroupModel;
    private AttendanceProvider mAttendanceProvider;
    private MemberAttendanceInfoAdapter mAttendanceAdapter;
    private ArrayList<SlotMeta> mSlots = new ArrayList<>();
    private ArrayList<UserModel> mMembers = new ArrayList<>();
    private ArrayList<String> mAbsentUserIds = new ArrayList<>();
    private SlotMeta mSelectedSlot;
    private Calendar mDate = Calendar.getInstance();

    // A record exists for the selected slot and date, so saving updates it.
    private boolean isUpdate;
    // An update is on its way; its result comes back through onLoadAttendanceSuccess.
    private boolean isUpdating;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attendance);

        mGroupModel = GroupModel.fromJson(getIntent().getStringExtra("PARAM_GROUP_DATA_JSON"));
        mAttendanceProvider = new AttendanceProvider(this);

        ((TextView) findViewById(R.id.tv_title)).setText(mGroupModel.getGroupName());
        spnSlot = findViewById(R.id.spinner_slot);
        tvDate = findViewById(R.id.tv_date);
        tvDate.setText(getDateId());
        tvDate.setOnClickListener(this);
        btnSubmit = findViewById(R.id.btn_submit);
        btnSubmit.setOnClickListener(this);
        sortableTableView = findViewById(R.id.sortable_tableview);
        sortableTableView.setHeaderAdapter(new SimpleTableHeaderAdapter(this, R.string.roll_no, R.string.name, R.string.present));

        // The group JSON carries no members, so they are loaded first, then the slots.
        showLoader();
        new GroupProvider().setMemberProfileResultListener(this).loadGroupMembers(mGroupModel.getId(), true);
    }

    public void onCloseClicked(View view) {
        onBackPressed();
    }

    private String getDateId() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(mDate.getTime());
    }

    private void loadAttendance() {
        isUpdate = false;
        showLoader();
        mAttendanceProvider.loadAttendance(getDateId(), mGroupModel.getId(), mSelectedSlot.getId());
    }

    /**
     * A stored record opens read-only with Edit; a new one opens with check boxes and Submit.
     */
    private void showAttendance(boolean readMode) {
        mAttendanceAdapter = new MemberAttendanceInfoAdapter(this, mMembers, readMode, this);
        sortableTableView.setDataAdapter(mAttendanceAdapter);
        btnSubmit.setVisibility(View.VISIBLE);
        btnSubmit.setText(readMode ? R.string.edit : (isUpdate ? R.string.update : R.string.submit));
    }

    private void saveAttendance() {
        ArrayList<String> presentUsers = new ArrayList<>();
        ArrayList<String> absentUsers = new ArrayList<>();
        for (UserModel member : mMembers) {
            if (isPresent(member.getId())) {
                presentUsers.add(member.getId());
            } else {
                absentUsers.add(member.getId());
            }
        }
        isUpdating = isUpdate;
        showLoader();
        mAttendanceProvider.submitAttendance(isUpdate, getDateId(), mGroupModel.getId(), mSelectedSlot.getId(),
                presentUsers, absentUsers);
    }

    private void attendanceSaved(UsageHandler.ADMIN_EVENT_TITLE title) {
        JSONArray presentUsers = new JSONArray();
        JSONArray absentUsers = new JSONArray();
        for (UserModel member : mMembers) {
            (isPresent(member.getId()) ? presentUsers : absentUsers).put(member.getId());
        }
        UsageHandler.eventAdmin(title, presentUsers, absentUsers,
                new Pair<>("groupId", mGroupModel.getId()),
                new Pair<>("slotId", mSelectedSlot.getId()),
                new Pair<>("dateId", getDateId()));
        PelnomexUtils.showToast(R.string.attendance_submitted, true);
    }

    @Override
    public void onClick(View view) {
        if (view == tvDate) {
            new DatePickerDialog(this, this, mDate.get(Calendar.YEAR), mDate.get(Calendar.MONTH),
                    mDate.get(Calendar.DAY_OF_MONTH)).show();
        } else if (mAttendanceAdapter.isReadMode()) {
            mAttendanceAdapter.setReadMode(false);
            btnSubmit.setText(R.string.update);
        } else {
            saveAttendance();
        }
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
        mDate.set(year, month, dayOfMonth);
        tvDate.setText(getDateId());
        if (mSelectedSlot != null) {
            loadAttendance();
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        mSelectedSlot = mSlots.get(position);
        loadAttendance();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Members and their attendance
     */
    @Override
    public void onMemberProfileResultSuccess(HashMap<String, UserModel> members) {
        mGroupModel.setMembers(members);
        mMembers = mGroupModel.getOnlyMembers();
        mAttendanceProvider.loadSlots(mGroupModel.getId());
    }

    @Override
    public void onMemberProfileResultError(VolleyError error) {
        hideLoader();
        PelnomexUtils.showToast(R.string.load_error_msg, true);
    }

    @Override
    public boolean isPresent(String childId) {
        return !mAbsentUserIds.contains(childId);
    }

    @Override
    public void setPresentStatus(String childId, boolean present) {
        mAbsentUserIds.remove(childId);
        if (!present) {
            mAbsentUserIds.add(childId);
        }
    }

    @Override
    public void onLoadSlotsSuccess(ArrayList<SlotMeta> slots) {
        hideLoader();
        mSlots = slots;
        spnSlot.setAdapter(new SlotSpinnerAdapter(this, R.layout.item_assmt_report_filter_option, R.id.tv_option, slots));
        spnSlot.setOnItemSelectedListener(this);
    }

    @Override
    public void onLoadSlotsError(VolleyError error) {
        hideLoader();
        PelnomexUtils.showToast(R.string.load_error_msg, true);
    }

    @Override
    public void onLoadAttendanceSuccess(ArrayList<String> absentUserIds) {
        hideLoader();
        mAbsentUserIds = absentUserIds;
        // Only absentees are stored, so a record is known to exist when it names one.
        if (!absentUserIds.isEmpty() || isUpdating) {
            isUpdate = true;
        }
        if (isUpdating) {
            isUpdating = false;
            attendanceSaved(UsageHandler.ADMIN_EVENT_TITLE.SLOT_ATTENDANCE_UPDATE);
        }
        showAttendance(isUpdate);
    }

    @Override
    public void onLoadAttendanceError(VolleyError error) {
        hideLoader();
        PelnomexUtils.showToast(R.string.load_error_msg, true);
    }

    @Override
    public void onSubmitAttendanceSuccess() {
        hideLoader();
        isUpdate = true;
        attendanceSaved(UsageHandler.ADMIN_EVENT_TITLE.SLOT_ATTENDANCE);
        showAttendance(true);
    }

    @Override
    public void onSubmitAttendanceError(VolleyError error) {
        hideLoader();
        isUpdating = false;
        PelnomexUtils.showToast(R.string.load_error_msg, true);
    }
}
