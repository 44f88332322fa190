/*
 * builder() must run first: it creates the content column, the hidden title row and the dialog
 * that the other methods change. Every setter returns this for chaining. Items are appended as
 * rows below the title in call order, and show() displays the result.
 */
package com.dratalia.inspections.weex.Module.map;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A list of choices in a dialog: a title, then one row per item. Tapping a row closes the dialog
 * and tells that item's listener its number (1 for the first item).
 */
public class ActionSheetDialog {
    private final Context mContext;
    private Dialog mDialog;
    private LinearLayout mContent;
    private TextView mTitle;

    public ActionSheetDialog(Context context) {
        mContext = context;
    }

    public ActionSheetDialog builder() {
        mContent = new LinearLayout(mContext);
        mContent.setOrientation(LinearLayout.VERTICAL);
        // The title row is always child 0, even while hidden, which is why item numbers start at
        // 1.
        mTitle = row(Color.GRAY);
        mTitle.setVisibility(View.GONE);
        mDialog = new Dialog(mContext);
        mDialog.setContentView(mContent);
        return this;
    }

    private TextView row(int color) {
        TextView row = new TextView(mContext);
        // 12 dp in pixels: at density 2 that is 24 px of padding on each side.
        int padding = (int) (12 * mContext.getResources().getDisplayMetrics().density);
        row.setPadding(padding, padding, padding, padding);
        row.setGravity(Gravity.CENTER);
        row.setTextColor(color);
        mContent.addView(row);
        return row;
    }

    public ActionSheetDialog setTitle(String title) {
        mTitle.setText(title);
        mTitle.setVisibility(View.VISIBLE);
        return this;
    }

    public ActionSheetDialog setCancelable(boolean cancelable) {
        mDialog.setCancelable(cancelable);
        return this;
    }

    public ActionSheetDialog setCanceledOnTouchOutside(boolean cancel) {
        mDialog.setCanceledOnTouchOutside(cancel);
        return this;
    }

    public ActionSheetDialog addSheetItem(String name, SheetItemColor color,
                                          final OnSheetItemClickListener listener) {
        // Read before the row is added: with only the title present the first item gets 1, and the
        // next gets 2.
        final int which = mContent.getChildCount();
        TextView item = row(Color.parseColor(color.mColor));
        item.setText(name);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes before the listener runs, so the listener may open another.
                mDialog.dismiss();
                listener.onClick(which);
            }
        });
        return this;
    }

    public void show() {
        mDialog.show();
    }

    public enum SheetItemColor {
        /**
         * Colour strings here are parsed by Color.parseColor when an item is added.
         */
        Blue("#037BFF");

        private final String mColor;

        SheetItemColor(String color) {
            mColor = color;
        }
    }

    public interface OnSheetItemClickListener {
        void onClick(int which);
    }
}
