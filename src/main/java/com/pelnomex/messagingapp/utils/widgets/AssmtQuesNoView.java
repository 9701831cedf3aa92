/*
 * Centered text view that shows a question number on a colored circle. The theme picks the
 * background drawable and the text color. Every constructor starts with ACCENT, and setTheme
 * applies a new one at once.
 */
package com.pelnomex.messagingapp.utils.widgets;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.pelnomex.messagingapp.R;

public class AssmtQuesNoView extends AppCompatTextView {

    /**
     * Set by init in every constructor, so it is not null after construction.
     */
    private THEME theme;

    public enum THEME {
        NORMAL,
        GREEN,
        ACCENT,
        DARK_PRIMARY,
        WHITE
    }

    public AssmtQuesNoView(Context context) {
        super(context);
        init(THEME.ACCENT);
    }

    public AssmtQuesNoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(THEME.ACCENT);
    }

    public AssmtQuesNoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(THEME.ACCENT);
    }

    private void init(THEME mTheme) {
        setGravity(Gravity.CENTER);
        setTheme(mTheme);
    }

    public void setTheme(THEME mTheme) {
        theme = mTheme;
        updateTheme();
    }

    private void updateTheme() {
        // A null theme makes this switch throw NullPointerException. Each case sets both the
        // background and the text color, so changing themes leaves no color from the previous one.
        switch (theme) {
            case NORMAL: {
                setBackgroundResource(R.drawable.shape_light_gray_circle);
                setTextColor(ContextCompat.getColor(getContext(), R.color.dark_gray));
                break;
            }
            case GREEN: {
                setBackgroundResource(R.drawable.shape_green_circle);
                setTextColor(Color.WHITE);
                break;
            }
            case ACCENT: {
                setBackgroundResource(R.drawable.shape_dark_accent_circle);
                setTextColor(Color.WHITE);
                break;
            }
            case DARK_PRIMARY: {
                setBackgroundResource(R.drawable.shape_dark_primary_circle);
                setTextColor(Color.WHITE);
                break;
            }
            case WHITE: {
                setBackgroundResource(R.drawable.shape_light_white_circle);
                setTextColor(Color.BLACK);
                break;
            }
        }
    }

}
