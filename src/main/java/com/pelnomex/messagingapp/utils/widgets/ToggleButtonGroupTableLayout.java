package com.pelnomex.messagingapp.utils.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TableRow;

/**
 * A radio group laid out as a table: the RadioButtons in its TableRows act as one group, and the
 * listener hears each button the user picks.
 */
public class ToggleButtonGroupTableLayout extends TableLayout implements View.OnClickListener {
    private static final String TAG = "ToggleButtonGroupTableLayout";

    private RadioButton activeRadioButton;
    private OnToggleChangeListener onToggleChangeListener;

    public ToggleButtonGroupTableLayout(Context context) {
        super(context);
    }

    public ToggleButtonGroupTableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnToggleChangeListener(OnToggleChangeListener listener) {
        this.onToggleChangeListener = listener;
    }

    @Override
    public void onClick(View view) {
        RadioButton radioButton = (RadioButton) view;
        if (activeRadioButton != null && activeRadioButton != radioButton) {
            activeRadioButton.setChecked(false);
        }
        radioButton.setChecked(true);
        activeRadioButton = radioButton;
        if (onToggleChangeListener != null) {
            onToggleChangeListener.onToggleChange(radioButton);
        }
    }

    /**
     * Rows arrive from the inflater with their buttons already inside, so the buttons are wired
     * here. Every other addView overload ends up in this one.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        if (child instanceof TableRow) {
            TableRow row = (TableRow) child;
            for (int i = 0; i < row.getChildCount(); i++) {
                if (row.getChildAt(i) instanceof RadioButton) {
                    row.getChildAt(i).setOnClickListener(this);
                }
            }
        }
    }

    public interface OnToggleChangeListener {
        void onToggleChange(RadioButton button);
    }
}
