package com.pelnomex.messagingapp.assessment;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.pelnomex.messagingapp.AppTest;
import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.activities.AssmtActivity;
import com.pelnomex.messagingapp.activities.AssmtMemberReportActivity;
import com.pelnomex.messagingapp.activities.GroupHomeActivity;
import com.pelnomex.messagingapp.activities.LesPlanContentActivity;
import com.pelnomex.messagingapp.adapters.AssmtQuestionPagerAdapter;
import com.pelnomex.messagingapp.adapters.LPContentPagerAdapter;
import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.fragments.assessment.SubmitDialogFragment;
import com.pelnomex.messagingapp.fragments.group.PelnomexWebviewActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Assessments and surveys (jobs A1-A5): the card in the resources, the attempt and its result, the review, the
 * admin's views and the PDF-upload redirect, from the launcher with a stored log-in against the backend stand-in.
 */
public class AssessmentTest extends AppTest {

    private GroupHomeActivity groupHome;
    private ActivityController<LesPlanContentActivity> content;

    /** A1: Start, then Resume with progress, then the result for a member; users completed and accuracy for an admin. */
    @Test
    public void cardFollowsTheAttempt() throws Exception {
        openCard("usr1", "learner@example.com", "secret1", "Motion quiz");
        waitForCard("3 questions", "Start");
        AssmtActivity assmt = fromCard(R.id.btn_done);
        answer(assmt, 0, 0);
        // Offline, a jump to question 3 still shows it.
        NetworkInfo online = network(assmt, null);
        optionRow(assmt, 2, 0);
        network(assmt, online);
        assmt.findViewById(R.id.iv_close).performClick();
        assertTrue(assmt.isFinishing());
        content.resume();
        waitForCard("Question attempted", "1/3", "Resume");

        assmt = fromCard(R.id.btn_done);
        answer(assmt, 1, 0);
        answer(assmt, 2, 0);
        submit(assmt);
        content.resume();
        waitForCard("Result", "67%", "3/3", "View attempts");

        openCard("usr2", "admin@example.com", "secret2", "Motion quiz");
        waitForCard("No of users completed", "1/2", "Average accuracy", "67%", "By question", "By member");
    }

    /** A2: attempt with right and wrong answers, submit, result; the timed variant ends at time-out; a survey. */
    @Test
    public void attemptSubmitAndResult() throws Exception {
        openCard("usr1", "learner@example.com", "secret1", "Motion quiz");
        AssmtActivity assmt = attemptMotionQuiz();
        View result = submit(assmt);
        assertEquals("67%", text(result, R.id.tv_result));
        assertEquals("3/3", text(result, R.id.tv_ques_attempted));
        JSONObject info = attempt("usr1", "asm1").getJSONObject("assessmentInfo");
        assertEquals("[\"q1\",\"q3\"]", info.getJSONArray("quesAnsweredCorrect").toString());

        // The timed quiz is the next page: time runs out after 60 s and the attempt is submitted.
        content.resume();
        showPage(1);
        waitForCard("Start");
        assmt = fromCard(R.id.btn_done);
        answer(assmt, 0, 0);
        // The timer shows once the questions have loaded.
        assertEquals(View.VISIBLE, assmt.findViewById(R.id.tv_timer).getVisibility());
        advance(61000);
        dialogTitled(assmt, "Time finished").findViewById(R.id.btn_positive).performClick();
        result = dialogTitled(assmt, "Assessment Result");
        assertEquals("100%", text(result, R.id.tv_result));
        waitCompleted("asm3");

        // The survey: no score, only the completion note.
        content.resume();
        showPage(1);
        waitForCard("2 questions", "Start");
        assmt = fromCard(R.id.btn_done);
        answer(assmt, 0, 2);
        answer(assmt, 1, 0);
        result = submit(assmt);
        assertEquals(View.GONE, result.findViewById(R.id.card_result_assmt).getVisibility());
        assertEquals(View.VISIBLE, result.findViewById(R.id.ll_result_survey).getVisibility());
    }

    /** A3: the member reviews the attempt with right and wrong marks; the admin sees who answered each question. */
    @Test
    public void reviewAndByQuestion() throws Exception {
        // Question 1 has more options than its page shows at once.
        JSONObject options = BackendServer.store("questions").getJSONObject("q1").getJSONObject("options");
        for (int i = 4; i <= 30; i++) options.put("q1o" + i, "<p>Option " + i + "</p>");
        openCard("usr1", "learner@example.com", "secret1", "Motion quiz");
        AssmtActivity assmt = attemptMotionQuiz();
        submit(assmt).findViewById(R.id.btn_positive).performClick();
        AssmtActivity review = next(assmt, AssmtActivity.class);
        // The connection drops after the first pages have loaded: the next page gets no attempt and stays up.
        optionRow(review, 0, 0);
        NetworkInfo online = network(review, null);
        // Question 2 was answered wrongly: the chosen option is marked wrong, the other one right.
        View chosen = optionRow(review, 1, 0);
        View right = optionRow(review, 1, 1);
        assertFalse(review.isAttempting());
        assertTrue(((RadioButton) chosen.findViewById(R.id.rb_attempt_status)).isChecked());
        assertEquals(R.drawable.ic_close_red, mark(chosen));
        assertEquals(R.drawable.ic_check_green, mark(right));
        optionRow(review, 2, 0);
        network(review, online);
        // Scrolling down question 1 reuses its rows: only its right option, the first row, is ever marked.
        RecyclerView rows = (RecyclerView) optionRow(review, 0, 0).getParent();
        for (int step = 0; step < 40; step++) {
            rows.scrollBy(0, 30);
            advance(20);
            for (int i = 0; i < rows.getChildCount(); i++) {
                View row = rows.getChildAt(i);
                assertEquals(rows.getChildAdapterPosition(row) == 0 ? R.drawable.ic_check_green : 0, mark(row));
            }
        }

        openCard("usr2", "admin@example.com", "secret2", "Motion quiz");
        waitForCard("By question");
        final AssmtActivity byQuestion = fromCard(R.id.btn_by_ques);
        View option = optionRow(byQuestion, 0, 0);
        final TextView responded = ((View) option.getParent().getParent()).findViewById(R.id.tv_quesion_percentage);
        // One of the two members answered question 1, choosing its first option.
        waitFor("responses", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View row = boundRow(byQuestion, 0, 0);
                return responded.getText().toString().equals("50% of members responded")
                        && row != null && text(row, R.id.tv_option_share).equals("100%");
            }
        });
        assertFalse(attempt("usr2", "asm1").has("assessmentInfo"));
    }

    /** A4: the member report lists each member's score and filters pass, average, fail and not attempted. */
    @Test
    public void memberReportFilters() throws Exception {
        openCard("usr1", "learner@example.com", "secret1", "Motion quiz");
        submit(attemptMotionQuiz());
        openCard("usr2", "admin@example.com", "secret2", "Motion quiz");
        waitForCard("By member");
        final AssmtMemberReportActivity report = nextOf(content.get(), R.id.btn_by_mem, AssmtMemberReportActivity.class);
        waitFor("report rows", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                String text = visibleText(report);
                return text.contains("Lea Learner\n67%") && text.contains("Lee Second\nNot attempted");
            }
        });
        // Filters 1-4: pass, average, fail, not attempted.
        String[] shown = {"", "", "Lea Learner", "", "Lee Second"};
        for (int filter = 1; filter <= 4; filter++) {
            ((Spinner) report.findViewById(R.id.spinner_filter)).setSelection(filter);
            advance(200);
            String text = visibleText(report.findViewById(R.id.sortable_tableview));
            assertEquals(filter + ": " + text, shown[filter].equals("Lea Learner"), text.contains("Lea Learner"));
            assertEquals(filter + ": " + text, shown[filter].equals("Lee Second"), text.contains("Lee Second"));
        }
    }

    /** A5 and L8: a PDF-upload assessment opens its signed redirect URL in the web view page, under its title. */
    @Test
    public void pdfUploadAssessmentOpensRedirect() {
        openGroupTree("usr1", "learner@example.com", "secret1");
        tap(groupHome, "Written answers (PDF upload)");
        PelnomexWebviewActivity web = next(groupHome, PelnomexWebviewActivity.class);
        String url = web.getIntent().getStringExtra("PARAM_WEBVIEW_URL");
        assertTrue(url, url.startsWith("https://app-domain.example/files/pdf-upload.html?asmId=asm2&userId=usr1&groupId=gr2"));
        assertEquals("Written answers (PDF upload)", web.getTitle().toString());
        assertEquals(url, shadowOf(findWebView(web.getWindow().getDecorView())).getLastLoadedUrl());

        // The group screen is destroyed (e.g. rotated) before the URL arrives: the reply opens nothing.
        ActivityController<GroupHomeActivity> left = Robolectric.buildActivity(GroupHomeActivity.class,
                new Intent(web, GroupHomeActivity.class)).setup();
        tap(left.get(), "Unit 2 - Practice");
        waitForText(left.get(), "Written answers (PDF upload)");
        final boolean[] answered = new boolean[1];
        PelnomexApp.getInstance().getRequestQueue().addRequestFinishedListener(new RequestQueue.RequestFinishedListener<Object>() {
            @Override
            public void onRequestFinished(Request<Object> request) {
                answered[0] |= request.getUrl().contains("/navigation/getRedirecionSignedURL");
            }
        });
        row(left.get(), "Written answers (PDF upload)").performClick();
        left.pause().stop().destroy();
        waitFor("redirect reply", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return answered[0];
            }
        });
        assertEquals(null, shadowOf(left.get()).getNextStartedActivity());
    }

    // ********* HELPERS ********** //

    /** From the launcher to the group's resources with folder "Unit 2" open. */
    private void openGroupTree(String userId, String loginId, String password) {
        groupHome = openGroup(startHome(userId, loginId, password), "Chemistry Class");
        tap(groupHome, "Unit 2 - Practice");
        waitForText(groupHome, "Motion quiz");
    }

    /** Opens the resource's page (its card) in the content screen. */
    private void openCard(String userId, String loginId, String password, String name) {
        openGroupTree(userId, loginId, password);
        tap(groupHome, name);
        content = Robolectric.buildActivity(LesPlanContentActivity.class, started(groupHome)).setup();
    }

    private View card() {
        ViewPager pager = content.get().findViewById(R.id.view_pager);
        Fragment page = ((LPContentPagerAdapter) pager.getAdapter()).getPrimaryFragment();
        return page != null ? page.getView() : null;
    }

    private void showPage(int offset) {
        ViewPager pager = content.get().findViewById(R.id.view_pager);
        pager.setCurrentItem(pager.getCurrentItem() + offset);
        advance(100);
    }

    private void waitForCard(final String... texts) {
        waitFor("card with " + texts[texts.length - 1], new Callable<Boolean>() {
            @Override
            public Boolean call() {
                String text = card() != null ? visibleText(card()) : "";
                for (String t : texts) {
                    if (!text.contains(t)) return false;
                }
                return true;
            }
        });
    }

    /** Taps a card button; the content screen pauses as the assessment screen opens over it. */
    private AssmtActivity fromCard(int buttonId) {
        AssmtActivity assmt = nextOf(content.get(), buttonId, AssmtActivity.class);
        content.pause();
        return assmt;
    }

    private <T extends android.app.Activity> T nextOf(android.app.Activity from, int buttonId, Class<T> cls) {
        card().findViewById(buttonId).performClick();
        return next(from, cls);
    }

    /** Asks the first quiz: question 1 right, 2 wrong, 3 right. */
    private AssmtActivity attemptMotionQuiz() throws Exception {
        waitForCard("Start");
        AssmtActivity assmt = fromCard(R.id.btn_done);
        answer(assmt, 0, 0);
        answer(assmt, 1, 0);
        answer(assmt, 2, 0);
        return assmt;
    }

    private static void showQuestion(AssmtActivity assmt, int question) {
        ViewPager pager = assmt.findViewById(R.id.questions_view_pager);
        if (pager.getCurrentItem() != question) {
            pager.setCurrentItem(question);
            advance(100);
        }
    }

    /** The bound option row of the question's page, once the page has loaded. */
    private static View optionRow(final AssmtActivity assmt, final int question, final int option) {
        waitFor("option " + option + " of question " + question, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                showQuestion(assmt, question);
                return boundRow(assmt, question, option) != null;
            }
        });
        return boundRow(assmt, question, option);
    }

    private static View boundRow(AssmtActivity assmt, int question, int option) {
        ViewPager pager = assmt.findViewById(R.id.questions_view_pager);
        // The pager gets its adapter once the questions have loaded.
        if (pager.getAdapter() == null) return null;
        Fragment page = ((AssmtQuestionPagerAdapter) pager.getAdapter()).getPrimaryFragment();
        if (pager.getCurrentItem() != question || page == null || page.getView() == null) return null;
        RecyclerView.ViewHolder holder = ((RecyclerView) page.getView().findViewById(R.id.rv_options))
                .findViewHolderForAdapterPosition(option);
        return holder != null ? holder.itemView : null;
    }

    /** Taps the option and waits until the backend holds the answer. */
    private static void answer(final AssmtActivity assmt, int question, int option) {
        optionRow(assmt, question, option).performClick();
        final String quesId = assmt.getQuestion(question).getId();
        final String optionId = new java.util.ArrayList<>(assmt.getQuestion(question).getOptions().keySet()).get(option);
        final String asmId = assmt.getQuestion(question).getParent();
        waitFor("answer " + optionId + " stored", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                JSONObject stored = attempt("usr1", asmId).getJSONObject("questions").optJSONObject(quesId);
                return stored != null && stored.getJSONArray("answers").toString().contains(optionId);
            }
        });
    }

    /** Submits, confirms, waits until the backend holds the completed attempt, and returns the result dialog's view. */
    private static View submit(AssmtActivity assmt) {
        assmt.findViewById(R.id.btn_submit).performClick();
        String type = assmt.isSurvey() ? "survey" : "assessment";
        dialogTitled(assmt, "Submit " + type + "?").findViewById(R.id.btn_positive).performClick();
        View result = dialogTitled(assmt, (assmt.isSurvey() ? "Survey" : "Assessment") + " Result");
        waitCompleted(assmt.getQuestion(0).getParent());
        return result;
    }

    private static void waitCompleted(final String asmId) {
        waitFor(asmId + " completed", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                JSONObject info = attempt("usr1", asmId).optJSONObject("assessmentInfo");
                return info != null && info.getBoolean("completed");
            }
        });
    }

    private static View dialogTitled(final AssmtActivity assmt, final String title) {
        final View[] view = new View[1];
        waitFor("dialog " + title, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Fragment fragment : assmt.getSupportFragmentManager().getFragments()) {
                    View v = fragment.getView();
                    if (fragment instanceof SubmitDialogFragment && fragment.isAdded() && v != null
                            && text(v, R.id.tv_title).equals(title)) view[0] = v;
                }
                return view[0] != null;
            }
        });
        return view[0];
    }

    private static JSONObject attempt(String userId, String asmId) throws Exception {
        JSONObject user = BackendServer.store("attempts").optJSONObject(userId);
        JSONObject attempt = user != null ? user.optJSONObject(asmId) : null;
        return attempt != null ? attempt : new JSONObject().put("questions", new JSONObject());
    }

    /** Sets the active network (null: offline) and returns the one before. */
    private static NetworkInfo network(android.app.Activity activity, NetworkInfo info) {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo was = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(info);
        return was;
    }

    private static int mark(View row) {
        ImageView mark = row.findViewById(R.id.iv_answer_state);
        return mark.getVisibility() == View.VISIBLE ? shadowOf(mark.getDrawable()).getCreatedFromResId() : 0;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static WebView findWebView(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
