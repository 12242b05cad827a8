/*
 * Builds a key panel on demand, lays it over the bottom of the activity's content frame, and edits
 * one EditText's Editable directly when keys are clicked. Which key set shows depends on the
 * cursor: at position 0 the province rows, elsewhere the letter and digit rows, and each insert or
 * delete rebuilds the keys only when that choice changes. hideSoftInputMethod keeps the system
 * keyboard closed, and handleTouchEvent, fed a host's touches, hides the panel on a press outside
 * it and the field.
 */
package com.transbit.platenumberkeyboard;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.Editable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The maker's plate-number keyboard: a panel at the bottom of the activity that types into one
 * EditText, province abbreviations while the cursor is at the start, letters and digits after.
 */
public class KeyboardUtil {
    /**
     * Each string is one row and each character one key, so this set is four rows of eight.
     */
    private static final String[] PROVINCES = {
            "京津沪渝冀豫云辽", "黑湘皖鲁新苏浙赣", "鄂桂甘晋蒙陕吉闽", "贵粤青藏川宁琼"};
    /**
     * Ten keys in each of the first three rows, nine in the last.
     */
    private static final String[] LETTERS = {
            "1234567890", "QWERTYUPAS", "DFGHJKLZXC", "VBNM港澳学警挂"};
    /**
     * input refuses a key when the text left after removing the selection already has this many
     * characters.
     */
    private static final int MAX_LENGTH = 8;

    private final Activity activity;
    private final EditText editText;
    /**
     * Null until the first showKeyboard; hideKeyboard and isShow treat null as hidden.
     */
    private LinearLayout keyboard;
    /**
     * Mode of the keys now built, so refreshKeys can skip a rebuild when it has not changed.
     */
    private boolean provinceMode;

    public KeyboardUtil(Activity activity, EditText editText) {
        this.activity = activity;
        this.editText = editText;
    }

    /** Keeps the system keyboard from opening for the plate field. */
    public void hideSoftInputMethod() {
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        editText.setShowSoftInputOnFocus(false);
    }

    public void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        // Built once; the content frame is a FrameLayout, so BOTTOM gravity pins the panel over
        // the lower edge instead of pushing the layout.
        if (keyboard == null) {
            keyboard = new LinearLayout(activity);
            keyboard.setOrientation(LinearLayout.VERTICAL);
            keyboard.setBackgroundColor(Color.LTGRAY);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
            ((FrameLayout) activity.findViewById(android.R.id.content)).addView(keyboard, params);
        }
        keyboard.setVisibility(View.VISIBLE);
        // Picks the key set for where the cursor is now.
        refreshKeys();
    }

    public void hideKeyboard() {
        if (keyboard != null) keyboard.setVisibility(View.GONE);
    }

    public boolean isShow() {
        return keyboard != null && keyboard.getVisibility() == View.VISIBLE;
    }

    /**
     * Returns true when the touch belongs to the plate keyboard (on its keys or on the plate
     * field while it shows); a press anywhere else hides it.
     */
    public boolean handleTouchEvent(MotionEvent event) {
        if (!isShow()) return false;
        if (contains(keyboard, event) || contains(editText, event)) return true;
        // Only a DOWN hides the panel, so the rest of a gesture is left alone; touches outside
        // return false for the host to handle normally.
        if (event.getAction() == MotionEvent.ACTION_DOWN) hideKeyboard();
        return false;
    }

    private static boolean contains(View view, MotionEvent event) {
        Rect rect = new Rect();
        // Raw coordinates are screen-relative, matching the rect getGlobalVisibleRect fills in; a
        // view not visible on screen never matches.
        return view.getGlobalVisibleRect(rect) && rect.contains((int) event.getRawX(), (int) event.getRawY());
    }

    /** Provinces while the cursor is at the start of the field, letters and digits after it. */
    private void refreshKeys() {
        // getSelectionStart is -1 when the field has no selection, counted here as the start.
        boolean province = Math.max(editText.getSelectionStart(), 0) == 0;
        // The child-count check forces the first build even when the mode matches provinceMode's
        // default of false.
        if (province == provinceMode && keyboard.getChildCount() > 0) return;
        provinceMode = province;
        keyboard.removeAllViews();
        for (String row : province ? PROVINCES : LETTERS) {
            LinearLayout line = newRow();
            for (int i = 0; i < row.length(); i++) {
                final String key = row.substring(i, i + 1);
                addKey(line, key, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        input(key);
                    }
                });
            }
        }
        LinearLayout line = newRow();
        addKey(line, "删除", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delete();
            }
        });
        addKey(line, "完成", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
            }
        });
    }

    private void input(String key) {
        Editable text = editText.getText();
        int start = Math.max(editText.getSelectionStart(), 0);
        int end = Math.max(editText.getSelectionEnd(), 0);
        // With 8 characters and no selection, 8 - 0 >= 8 refuses the key; with 2 of 8 selected, 6
        // < 8 and the key replaces them.
        if (text.length() - Math.abs(end - start) >= MAX_LENGTH) return;
        // A selection dragged backwards has its start after its end, hence min and max.
        text.replace(Math.min(start, end), Math.max(start, end), key);
        // The insert moves the cursor past the key, so after the first character at position 0 the
        // letter rows appear.
        refreshKeys();
    }

    private void delete() {
        Editable text = editText.getText();
        int start = Math.max(editText.getSelectionStart(), 0);
        int end = Math.max(editText.getSelectionEnd(), 0);
        // A selection is removed whole; otherwise the character before the cursor goes, and at
        // position 0 nothing changes.
        if (start != end) {
            text.delete(Math.min(start, end), Math.max(start, end));
        } else if (start > 0) {
            text.delete(start - 1, start);
        }
        refreshKeys();
    }

    private LinearLayout newRow() {
        LinearLayout line = new LinearLayout(activity);
        line.setOrientation(LinearLayout.HORIZONTAL);
        // Each row is attached to the panel at once, so rows appear in the order built.
        keyboard.addView(line, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return line;
    }

    private void addKey(LinearLayout line, String key, View.OnClickListener listener) {
        int margin = dp(2);
        TextView view = new TextView(activity);
        view.setText(key);
        view.setGravity(Gravity.CENTER);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        view.setTextColor(Color.BLACK);
        view.setBackgroundColor(Color.WHITE);
        view.setPadding(0, dp(10), 0, dp(10));
        view.setOnClickListener(listener);
        // Zero width with weight 1 splits a row equally: ten keys take a tenth each, the bottom
        // row's two keys half each.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        params.setMargins(margin, margin, margin, margin);
        line.addView(view, params);
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                activity.getResources().getDisplayMetrics());
    }
}
