/*
 * Builds a vertical screen for entering words to block: a hint label, a single-line input capped
 * at eight characters, a second label, and a four-column grid of the words added so far. Pressing
 * the keyboard's done action appends the typed text to the grid's adapter, scrolls to it and
 * clears the input, while tapping an item's delete icon removes that item. Touches on the root
 * layout dismiss the soft keyboard. The adapter and grid are created in onLoad, so the editor and
 * click callbacks depend on onLoad having run first.
 */
package com.elleno.onetalk.view;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.fix.GridSpacesItemDecoration;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiLinear;
import com.elleno.view.AuxiPort;

import java.util.ArrayList;

public class AuxiLiveForbiddenView implements AuxiPort, View.OnTouchListener, BaseQuickAdapter.OnItemChildClickListener, TextView.OnEditorActionListener {

    /**
     * Backing data for the grid, created in onLoad and changed by both the editor callback and the
     * delete-click callback.
     */
    private ForbiddenWordsAdapter mAdapter;

    private RecyclerView mRv;

    private CoreActivity main;

    private CoreModal modal;

    @Override
    public View onLoad(Object handle, int width, int height, JsonModal data) {

        // The host activity taken from this wrapper supplies dimensions, system services and the
        // context for every child view.
        this.modal = new CoreModal(handle);
        this.main = modal.getMain();
        AuxiLinear view = new AuxiLinear(this.main);
        view.setOrientation(LinearLayout.VERTICAL);
        // Lets a tap on the page outside the input close the keyboard.
        view.setOnTouchListener(this);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int verticalSpace = main.getResDimensionPixelSize(R.dimen.page_content_margin_vertical);
        int horizontalSpace = main.getResDimensionPixelSize(R.dimen.page_content_margin_horizontal);
        params.leftMargin = verticalSpace;
        params.topMargin = horizontalSpace;
        params.rightMargin = verticalSpace;

        TextView tvAdd = new TextView(view.getContext());
        tvAdd.setText("添加的敏感词不会出现在直播中");
        view.addView(tvAdd, params);

        EditText editText = new EditText(view.getContext());
        int padding = main.getResDimensionPixelSize(R.dimen.title_edit_margin);
        editText.setPadding(padding, padding, padding, padding);
        editText.setBackgroundResource(R.drawable.edit_wrap_bg_light);
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editText.setHint("请输入敏感词，最多8个汉字");
        // LengthFilter counts characters, so input stops at eight of them whatever the script.
        editText.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(8)
        });
        editText.setSingleLine(true);
        editText.setOnEditorActionListener(this);

        view.addView(editText, params);

        TextView tvAdded = new TextView(view.getContext());
        tvAdded.setText("已添加的敏感词");
        view.addView(tvAdded, params);

        mRv = new RecyclerView(view.getContext());
        // The decoration's column count of 4 must match the GridLayoutManager span of 4, or the
        // spacing lands in the wrong places.
        mRv.addItemDecoration(new GridSpacesItemDecoration(modal.getFix().getScaledSize(10), 4, true));
        mRv.setLayoutManager(new GridLayoutManager(modal.getMain(), 4));
        // With clipping off, children may draw into the padding and spacing around them.
        mRv.setClipChildren(false);
        mRv.setClipToPadding(false);
        mAdapter = new ForbiddenWordsAdapter();
        // Routes clicks on the delete icon, registered in convert, to onItemChildClick.
        mAdapter.setOnItemChildClickListener(this);
        mRv.setAdapter(mAdapter);

        view.addView(mRv);

        return view;
    }

    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        // The delete icon is the only registered child view, so any child click removes the word
        // at that position and the adapter refreshes the grid.
        adapter.remove(position);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        hideSoftKeyboard(view);
        // Returning false leaves the touch unconsumed, so child views still receive it.
        return false;
    }

    @Override
    public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        // Other editor actions fall through without adding anything.
        if (i == EditorInfo.IME_ACTION_DONE) {
            hideSoftKeyboard(textView);

            // The adapter starts with a null list, so this makes sure a list exists before addData
            // appends to it.
            if (mAdapter.getData() == null) {
                mAdapter.setNewData(new ArrayList<String>());
            }

            mAdapter.addData(textView.getText().toString());
            // With five words, the count is 5 and this scrolls to index 4, the word just added.
            mRv.scrollToPosition(mAdapter.getItemCount() - 1);
            textView.setText(null);
        }

        // Returning false leaves the event unconsumed, so the editor's default handling for the
        // action still runs.
        return false;
    }

    private void hideSoftKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) main.getSystemService(Context.INPUT_METHOD_SERVICE);
        // getSystemService may return null, so the call is skipped then, and the view's window
        // token picks the window whose keyboard is hidden.
        if (imm != null)
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private static class ForbiddenWordsAdapter extends BaseQuickAdapter<String, BaseViewHolder> {

        public ForbiddenWordsAdapter() {
            // The item layout must hold the tv_title and iv_delete views that convert uses.
            super(R.layout.item_topic_selected, null);
        }

        @Override
        protected void convert(BaseViewHolder helper, String item) {
            // Puts the word in the title, shows the delete icon and registers it as a child-click
            // source.
            helper.setText(R.id.tv_title, item)
                    .setGone(R.id.iv_delete, true)
                    .addOnClickListener(R.id.iv_delete);
        }

    }
}
