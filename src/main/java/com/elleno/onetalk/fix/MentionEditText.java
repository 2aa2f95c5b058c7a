/*
 * Keeps the "@" mentions of a chat text field. A text watcher reports each single typed "@" to the
 * listener, and mentionUser puts a coloured mention at the cursor and records its uid and name.
 * convertMentionExtra builds the JSON extras from the records whose "@name" still appears in the
 * text. Records are never removed when text is deleted; they only grow until clear, and conversion
 * filters them by searching the text.
 */
package com.elleno.onetalk.fix;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.EditText;

import com.elleno.onetalk.view.AuxiInputView;
import com.elleno.util.JsonModal;

import java.util.ArrayList;
import java.util.List;

/**
 * The chat input that knows "@name" mentions: typing "@" asks the listener for a member, a chosen
 * member is written as a coloured "@name " and remembered with its uid, and convertMentionExtra
 * gives the extras {"mention":[{"uid","name"}]} of the mentions still in the text.
 */
public class MentionEditText extends EditText {
    /**
     * Appended by mentionUser and emptied only by clear; it can hold duplicate uids and entries
     * whose text is gone.
     */
    private final List<String[]> mentions = new ArrayList<>(); // {uid, name}
    private int mentionColor = Color.BLUE;
    private AuxiInputView.OnInputListener onInputListener;

    public MentionEditText(Context context) {
        this(context, null);
    }

    public MentionEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // a single "@" typed by the user asks for a member to mention
                if (count == 1 && before == 0 && s.charAt(start) == '@' && onInputListener != null) {
                    onInputListener.onMentionCharInput();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    public void setMentionTextColor(int color) {
        this.mentionColor = color;
    }

    public void setOnInputListener(AuxiInputView.OnInputListener listener) {
        this.onInputListener = listener;
    }

    /**
     * Writes "@name " at the cursor; when the user has just typed the "@", only the name follows it.
     */
    public void mentionUser(String uid, String name) {
        if (uid == null || name == null) return;
        Editable editable = getText();
        // A selection value of -1 is clamped to 0, and from/to order the range, because the
        // selection start may lie after its end.
        int start = Math.max(getSelectionStart(), 0);
        int end = Math.max(getSelectionEnd(), 0);
        int from = Math.min(start, end);
        int to = Math.max(start, end);
        String insert;
        int atPos;
        // Reuses an "@" right before the cursor. For text "hi @" with the cursor at 4 and name
        // "Ann", atPos is 3, insert is "Ann " and the text becomes "hi @Ann ".
        if (from > 0 && editable.charAt(from - 1) == '@') {
            atPos = from - 1;
            insert = name + " ";
        } else {
            atPos = from;
            insert = "@" + name + " ";
        }
        editable.replace(from, to, insert);
        // The trailing space is left out of the span, so in that example the colour covers 3 to 7,
        // "@Ann"; EXCLUSIVE_EXCLUSIVE keeps text typed beside it uncoloured.
        int spanEnd = from + insert.length() - 1;
        editable.setSpan(new ForegroundColorSpan(mentionColor), atPos, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mentions.add(new String[]{uid, name});
        setSelection(Math.min(from + insert.length(), editable.length()));
    }

    /**
     * The mentions whose "@name" is still in the text, once each, or null when none is left.
     */
    public JsonModal convertMentionExtra() {
        String text = getText().toString();
        List<String> seen = new ArrayList<>();
        JsonModal extra = null;
        for (String[] mention : mentions) {
            // Skips a uid already added and a mention whose "@name" no longer occurs; the check is
            // a substring match, so "@Ann" also matches inside "@Anna".
            if (seen.contains(mention[0]) || !text.contains("@" + mention[1])) continue;
            seen.add(mention[0]);
            // The object and its "mention" entry are created only on the first match, so with no
            // match the method returns null.
            if (extra == null) {
                extra = new JsonModal(false);
                extra.push("mention", true);
            }
            // Each push here is paired with the pop below and wraps one uid/name entry; the pop
            // after the loop matches the push of "mention".
            extra.push(false);
            extra.put("uid", mention[0]);
            extra.put("name", mention[1]);
            extra.pop();
        }
        if (extra != null) extra.pop();
        return extra;
    }

    public void clear() {
        mentions.clear();
        setText("");
    }
}
