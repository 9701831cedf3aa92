package com.pelnomex.messagingapp.attendance;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;


import com.pelnomex.messagingapp.AppTest;
import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.activities.AttendanceActivity;
import com.pelnomex.messagingapp.activities.HomeActivity;
import com.pelnomex.messagingapp.model.group.GroupModel;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;

/**
 * Attendance for a slot (job T1): from home's attendance callback, an admin loads the slots of the classroom group,
 * marks two members absent, submits, sees the record again, and updates it.
 */
public class AttendanceTest extends AppTest {

    @Test
    public void markSubmitReopenAndUpdate() throws Exception {
        AttendanceActivity attendance = openAttendance();
        String dateId = ((TextView) attendance.findViewById(R.id.tv_date)).getText().toString();
        waitForText(attendance, "Lea Learner", "Lee Second", "Morning class 09:00", "Submit");
        for (CheckBox present : checkBoxes(attendance)) {
            present.setChecked(false);
        }
        attendance.findViewById(R.id.btn_submit).performClick();
        waitForText(attendance, "Edit");
        JSONObject record = record("sl1", dateId);
        assertEquals(2, record.getJSONArray("absentUsers").length());
        assertEquals(0, record.getJSONArray("presentUsers").length());
        waitForEvent("slotAttendance");

        // Reopened, the record shows both absent; an update marks Lea present again.
        attendance = openAttendance();
        waitForText(attendance, "Lea Learner", "No", "Edit");
        assertEquals(2, count(visibleText(attendance), "No\n"));
        attendance.findViewById(R.id.btn_submit).performClick();
        checkBoxes(attendance).get(rowOf(attendance, "Lea Learner")).setChecked(true);
        assertEquals("Update", ((TextView) attendance.findViewById(R.id.btn_submit)).getText().toString());
        attendance.findViewById(R.id.btn_submit).performClick();
        waitForText(attendance, "Yes", "Edit");
        assertEquals("[\"usr3\"]", record("sl1", dateId).getJSONArray("absentUsers").toString());
        waitForEvent("slotAttendanceUpdated");
    }

    /** Home of the admin, then its attendance callback for the classroom group (the card that calls it is ebook-only). */
    private static AttendanceActivity openAttendance() throws Exception {
        HomeActivity home = startHome("usr2", "admin@example.com", "secret2");
        home.onClickAttendanceBox(GroupModel.fromJson(BackendServer.store("groups").getJSONObject("gr2")));
        return next(home, AttendanceActivity.class);
    }

    /** The admin usage event reaches the backend (queued, so it may come a little later). */
    private static void waitForEvent(final String title) {
        waitFor("event " + title, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return BackendServer.events().toString().contains("\"" + title + "\"");
            }
        });
    }

    private static JSONObject record(String slotId, String dateId) throws Exception {
        return BackendServer.store("attendance").getJSONObject("gr2").getJSONObject(slotId).getJSONObject(dateId);
    }

    /** The present check boxes of the table, in row order. */
    private static List<CheckBox> checkBoxes(AttendanceActivity attendance) {
        List<CheckBox> boxes = new ArrayList<>();
        collect(attendance.findViewById(R.id.sortable_tableview), boxes);
        return boxes;
    }

    private static void collect(View view, List<CheckBox> boxes) {
        if (view instanceof CheckBox) {
            boxes.add((CheckBox) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), boxes);
            }
        }
    }

    /** The row index of the member among the table's rows (header excluded), by the order of names. */
    private static int rowOf(AttendanceActivity attendance, String name) {
        String text = visibleText(attendance.findViewById(R.id.sortable_tableview));
        return text.indexOf(name) < text.indexOf(name.equals("Lea Learner") ? "Lee Second" : "Lea Learner") ? 0 : 1;
    }

    private static int count(String text, String part) {
        return text.split(part, -1).length - 1;
    }
}
