/*
 * Builds and shows an Android dialog, either from a JsonModal description or from explicit
 * arguments, and reports what the user did. The static show turns the description into arrays plus
 * TextField and EditField objects. The instance show then configures a DialogBuilder obtained from
 * DialogReflex: one list body (message, plain items, single-choice or multi-choice), plus either
 * custom text views or edit fields. Clicks, list selections and cancel update the public which
 * fields. Once block has set a task, every onClick posts result(), a JSON string of those fields
 * and the current edit texts.
 */
package com.elleno.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.util.AjwxTask;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;

/// JsonModal
/// {title,icon,message,buttons[], items[],radio[],checkedRadio,choice[],checkedChoice, text|edit, spacing, focus,action}
/// text=[{text,backgroundColor,color,padding,type},...]
/// edit=[{text,hint,backgroundColor,color,padding,type,ime,disable,maxLines},...]
public class DialogAuxi implements DialogInterface.OnClickListener
{
    /**
     * Kept after show so the editor-action listener can fetch the live dialog through getDialog
     * and dismiss it.
     */
    private DialogBuilder builder;
    /**
     * Starts at -4, the same value a cancel reports, so a result read before any click looks like
     * a cancel.
     */
    public int whichButton = -4;
    /**
     * Stays -1 until a radio is picked or a preselected index other than -1 is passed to show.
     */
    public int whichRadio = -1;
    /**
     * Bit i is set while choice item i is checked; for example, 5 means items 0 and 2.
     */
    public int whichChoice = 0; //only support 32 items
    /**
     * Taken from the builder rather than the constructor argument, so every created view uses the
     * builder's context.
     */
    private Context context;

    public DialogAuxi(Context c) {
        builder = DialogReflex.build(c);
        context = builder.getContext();
    }

    /**
     * Converts each dp value to whole pixels in place. This overwrites the caller's array, so
     * afterwards it holds pixels, not dp.
     */
    private void applyDimension(int[] padding) {
        DisplayMetrics display = context.getResources().getDisplayMetrics();
        for(int i=0; i<padding.length; i++) {
            int val = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,padding[i],display));
            padding[i] = val;
        }
    }

    public DialogAuxi show(int icon, String title, String message,
                           String[] buttons, String[] items,String[] radio,int checkedRadio,String[] choice,int checkedChoice,
                           TextField[] text, EditField[] edit, int[] viewSpacing,
                           int focus, int action) {
        // A zero icon or null title leaves the builder's default.
        if(icon != 0) builder.setIcon(icon);
        if(title != null) builder.setTitle(title);
        if(buttons != null) {
            // Entries 0, 1 and 2 become the positive, negative and neutral buttons, all routed to
            // onClick. A null or absent entry adds no button.
            if(buttons.length > 0 && buttons[0] != null) builder.setPositiveButton(buttons[0], this);
            if(buttons.length > 1 && buttons[1] != null) builder.setNegativeButton(buttons[1], this);
            if(buttons.length > 2 && buttons[2] != null) builder.setNeutralButton(buttons[2], this);
        }
        // Only one list body is used: message wins over items, items over radio, and radio over
        // choice.
        if(message != null) {
            builder.setMessage(message);
        }
        else if(items != null) {
            // A tapped item reports its index through onClick, so whichButton holds that index.
            builder.setItems(items, this);
        }
        else if(radio != null) {
            // The preselection is stored so result reports it even if the user never touches the
            // list.
            if(checkedRadio != -1) whichRadio = checkedRadio;
            builder.setSingleChoiceItems(radio,checkedRadio,new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    whichRadio = which;
                }
            });
        }
        else if(choice != null) {
            boolean[] val = null;
            // Zero passes a null array, meaning nothing is checked; otherwise the bits expand,
            // e.g. 6 with three items gives false, true, true.
            if(checkedChoice != 0) {
                val = new boolean[choice.length];
                for(int i=0; i<val.length; i++) val[i] = (checkedChoice & (1<<i)) != 0;
                whichChoice = checkedChoice;
            }
            builder.setMultiChoiceItems(choice, val, new DialogInterface.OnMultiChoiceClickListener() {
                @Override public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    if(isChecked) whichChoice |= (1<<which);
                    else whichChoice &= ~(1<<which);
                }
            });
        }

        // Text fields take precedence over edit fields. Two or more are stacked in a vertical
        // LinearLayout, and a single one is set directly. An empty array adds no view.
        if(text != null) {
            if(text.length > 1) {
                LinearLayout linear = new LinearLayout(context);
                linear.setOrientation(LinearLayout.VERTICAL);
                for(TextField t: text) {
                    linear.addView(t.create());
                }
                // Spacing arrives in dp and is converted before the builder sees it.
                if(viewSpacing != null) {
                    applyDimension(viewSpacing);
                    builder.setView(linear, viewSpacing[0], viewSpacing[1], viewSpacing[2], viewSpacing[3]);
                }
                else builder.setView(linear);
            }
            else if(text.length == 1) {
                if(viewSpacing != null) {
                    applyDimension(viewSpacing);
                    builder.setView(text[0].create(), viewSpacing[0], viewSpacing[1], viewSpacing[2], viewSpacing[3]);
                }
                else builder.setView(text[0].create());
            }
        }
        else if(edit != null) {
            // Allocated before any view is built so the focus and action code below, and result(),
            // can index it. It stays null when edit is absent.
            editText = new EditText[edit.length];
            if(edit.length > 1) {
                LinearLayout linear = new LinearLayout(context);
                linear.setOrientation(LinearLayout.VERTICAL);
                for(int i=0; i<edit.length; i++) {
                    editText[i] = edit[i].create();
                    linear.addView(editText[i]);
                }
                if(viewSpacing != null) {
                    applyDimension(viewSpacing);
                    builder.setView(linear, viewSpacing[0], viewSpacing[1], viewSpacing[2], viewSpacing[3]);
                }
                else builder.setView(linear);
            }
            else if(edit.length == 1) {
                editText[0] = edit[0].create();
                if(viewSpacing != null) {
                    applyDimension(viewSpacing);
                    builder.setView(editText[0], viewSpacing[0], viewSpacing[1], viewSpacing[2], viewSpacing[3]);
                }
                else builder.setView(editText[0]);
            }
        }
        // A cancel goes through onClick with -4, so a blocked task still receives a result.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override public void onCancel(DialogInterface dialog) {
                onClick(dialog, -4);
            }
        });

        // without an explicit action, the upper bits of focus carry it
        if((action == 0) && (focus != -1)) {
            // Example: with action 0 and focus 0x10000011, action becomes 0x10000010 and focus
            // becomes 1.
            action = focus & ~0xf; focus = focus & 0xf;
        }
        // The top byte chooses which value an editor action reports.
        final int actionWhich = action & ~0x00ffffff;
        // Bits 8 to 23 hold the initial selection range for the focused field.
        final int selection = action & 0x00ffff00;

        if(action != 0) {
            // Bits 4 to 7 pick the edit field whose IME action closes the dialog; an index outside
            // editText adds no listener.
            int actionIdx = (action & 0x000000f0)>>4;
            if(editText != null && actionIdx < editText.length) {
                editText[actionIdx].setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // Any editor action on that field dismisses the dialog, then reports
                        // through onClick.
                        Dialog dialog = builder.getDialog();
                        dialog.dismiss();
                        int which = actionWhich>>24;
                        // A byte of 0x10, 0x20 or 0x30 maps to positive, negative or neutral. Any
                        // other value passes its low four bits as an index, e.g. 0x03 gives 3.
                        if(which == 0x10) which = DialogInterface.BUTTON_POSITIVE;
                        else if(which == 0x20) which = DialogInterface.BUTTON_NEGATIVE;
                        else if(which == 0x30) which = DialogInterface.BUTTON_NEUTRAL;
                        else which = which & 0x0f;
                        onClick(dialog, which);
                        return true;
                    }
                });
            }
        }

        // Without a valid focus index the dialog is shown directly. Otherwise focus and selection
        // are prepared before the dialog is created.
        if(focus < 0 || editText == null || focus >= editText.length) {
            builder.show();
        }
        else {
            final EditText focusEdit = editText[focus];
            focusEdit.setFocusable(true);
            focusEdit.setFocusableInTouchMode(true);
            focusEdit.requestFocus();
            if(selection != 0) {
                // f is 16 bits: the upper 8 are the start and the lower 8 the end, each clamped to
                // the text length. For example, 0x00020500 selects 2 to 5.
                int f = selection >> 8;
                focusEdit.setSelection(Math.min(f >> 8, focusEdit.length()), Math.min(f & 0xff, focusEdit.length()));
            }
            else {
                // Without a selection the cursor goes to the end of the existing text.
                focusEdit.setSelection(focusEdit.length()); //set cursor location
            }
            // create instead of show lets the window flags change before the dialog appears.
            Dialog alert = builder.create();
            Window window = alert.getWindow();
            // Clearing these flags lets the window take IME input, and the visible state asks for
            // the keyboard on open.
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            DialogInterface.OnShowListener onShowListener = new DialogInterface.OnShowListener() {
                @Override public void onShow(DialogInterface dialog) {
                    InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Requested again once the window is showing, targeting the focused field.
                    imm.showSoftInput(focusEdit, InputMethodManager.SHOW_IMPLICIT);
                }
            };
            alert.setOnShowListener(onShowListener);
            alert.show();
        }
        return this;
    }

    /**
     * Describes one custom view. Type 1 tries a layout resource or an AuxiPort view described by
     * text; any other type, or a failed load, shows text in a TextSplitView.
     */
    public class TextField {
        public int[] padding;
        public int color, backgroundColor, type;
        public String text;

        public TextField(String text, int backgroundColor, int color, int[] padding, int type) {
            this.text = text;
            this.backgroundColor = backgroundColor;
            this.color = color;
            this.padding = padding;
            this.type = type;
        }
        /**
         * JSON text is parsed as is. Text containing '=' is read as a query string. Other
         * non-empty text is a single name, and empty or null text yields null.
         */
        private JsonModal parseJson() {
            JsonModal data = null;
            if(LangUtil.hasJson(text)) {
                data = JsonModal.create(text);
            }
            else if(LangUtil.hasLength(text)) {
                data = new JsonModal(false);
                if(text.indexOf('=') == -1) {
                    // An uppercase first letter names a view class under key; anything else names
                    // a layout resource.
                    if(Character.isUpperCase(text.charAt(0))) data.put("key",text);
                    else data.put("layout",text);
                }
                else {
                    String[] sa = text.split("&");
                    for(String s : sa) {
                        // The limit of 2 keeps '=' inside values, and pieces without '=' are
                        // skipped. For example, "layout=row&t=a=b" gives layout row and t a=b.
                        String[] kv = s.split("=", 2);
                        if(kv.length == 2) data.put(kv[0], kv[1]);
                    }
                }
            }
            return data;
        }
        private View loadLayout(JsonModal data) {
            // Looked up as "layout." plus the name; a result that is not positive means not found.
            int layout = AppUtil.getResource(context, "layout."+data.opt("layout"));
            if(layout > 0) {
                return AppUtil.loadTrimLayout(context, layout);
            }
            return null;
        }
        private View loadAuxi(JsonModal data) {
            try {
                // The class must have a no-arg constructor and implement AuxiPort. Any exception
                // or other type yields null.
                Class<?> clazz = Class.forName(CoreActivity.VIEW_PREFIX+"."+data.opt("key"));
                Object obj = clazz.newInstance();
                if(obj instanceof AuxiPort)
                    return ((AuxiPort)obj).onLoad(DialogAuxi.this, 0, 0, data);
            } catch(Exception e) { }
            return null;
        }
        private View layout() {
            JsonModal data = parseJson();
            View view;
            if(data == null) return null;
            // layout is checked before key, so data holding both loads the layout.
            if(data.exist("layout")) view = loadLayout(data);
            else if(data.exist("key")) view = loadAuxi(data);
            else return null;
            if(view == null) return null;

            // Only background and padding apply to a loaded view; color is ignored here.
            if(backgroundColor != 0) view.setBackgroundColor(backgroundColor);
            if(padding != null) {
                applyDimension(padding);
                view.setPadding(padding[0],padding[1],padding[2],padding[3]);
            }
            return view;
        }
        public View create() {
            View view;
            // A null from layout falls through to the plain text view below.
            if(type == 1) {
                view = layout();
                if(view != null) return view;
            }
            TextSplitView text = new TextSplitView(context);
            view = text;
            text.setText(this.text);
            if(backgroundColor != 0) text.setBackgroundColor(backgroundColor);
            if(color != 0) text.setTextColor(color);
            if(padding != null) {
                applyDimension(padding);
                text.setPadding(padding[0],padding[1],padding[2],padding[3]);
            }
            return view;
        }
    }

    /**
     * Filled by show in the order of the edit argument, and read by result after the dialog
     * closes.
     */
    public EditText[] editText;

    /**
     * Describes one input field. Zero, null or false values leave the EditText defaults, and
     * maxLines applies only when positive.
     */
    public class EditField {
        public String text, hint;
        public int[] padding;
        public int color, backgroundColor, type, ime;
        public boolean disable;
        public int maxLines;

        public EditField(String text, String hint, int backgroundColor, int color, int[] padding, int type, int ime, boolean disable, int maxLines) {
            this.text = text;
            this.hint = hint;
            this.backgroundColor = backgroundColor;
            this.color = color;
            this.padding = padding;
            this.type = type;
            this.ime = ime;
            this.disable = disable;
            this.maxLines = maxLines;
        }

        public EditText create() {
            EditText edit = new EditText(context);
            if(text != null) edit.setText(text);
            if(hint != null) edit.setHint(hint);
            if(backgroundColor != 0) edit.setBackgroundColor(backgroundColor);
            if(color != 0) edit.setTextColor(color);
            if(padding != null) {
                applyDimension(padding);
                edit.setPadding(padding[0],padding[1],padding[2],padding[3]);
            }
            if(type != 0) edit.setInputType(type);
            if(ime != 0) edit.setImeOptions(ime);
            if(disable) edit.setEnabled(false);
            if(maxLines > 0) edit.setMaxLines(maxLines);
            return edit;
        }
    }

    private AjwxTask task;
    /**
     * Stores the task that onClick posts results to and returns it unchanged. Without it, clicks
     * only update the fields.
     */
    public AjwxTask block(AjwxTask task) {
        this.task = task;
        return task;
    }
    public Context getContext() { return context; }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Holds a button constant, a list item index, -4 on cancel, or the value decoded from an
        // editor action.
        whichButton = which;
        if(task != null) task.post(result());
    }

    /**
     * Returns the JSON text of whichButton, whichRadio, whichChoice and, when edit fields exist,
     * an editText list of their current texts in order.
     */
    public Object result() {
        JsonModal result = new JsonModal(false);
        result.put("whichButton",whichButton);
        result.put("whichRadio",whichRadio);
        result.put("whichChoice",whichChoice);
        if(editText != null) {
            result.push("editText",true);
            for(EditText editT : editText) {
                result.put(editT.getEditableText().toString());
            }
            result.pop();
        }
        return result.toString();
    }

    /**
     * Returns null when all four sides are zero, so no padding is applied and the view keeps its
     * own.
     */
    private static int[] checkPadding(int[] padding) {
        for(int j=0; j<padding.length; j++) {
            if(padding[j] != 0) {
                return padding;
            }
        }
        return null;
    }

    /**
     * Reads each optional key of the description, then delegates to the instance show.
     */
    public static DialogAuxi show(Context context, JsonModal data) {
        DialogAuxi auxi = new DialogAuxi(context);
        String title,text;

        title = data.optString("title", null);
        String icon = data.optString("icon", null);
        int iconId = 0;
        if(icon != null) {
            // An unknown non-null name gives the alert icon; no icon key gives none.
            if(icon.equalsIgnoreCase("info")) iconId = android.R.drawable.ic_dialog_info;
            else if(icon.equalsIgnoreCase("dialer")) iconId = android.R.drawable.ic_dialog_dialer;
            else if(icon.equalsIgnoreCase("email")) iconId = android.R.drawable.ic_dialog_email;
            else iconId = android.R.drawable.ic_dialog_alert;
        }
        text = data.optString("message", null);
        String[] buttons = null;
        // While inside the array entered by asModal, length and optString(i) read its elements
        // until pop returns to the top level.
        if(data.asModal("buttons") != null) {
            buttons = new String[data.length()];
            for(int i=0; i<buttons.length; i++) {
                buttons[i] = data.optString(i, null);
                // An empty label is treated like a missing one, so that button is skipped.
                if(buttons[i] != null && buttons[i].length() == 0) buttons[i] = null;
            }
            data.pop();
        }
        int maxLines = 0;
        String[] itemArray = null;
        if(data.asModal("items") != null) {
            itemArray = new String[data.length()];
            for(int i=0; i<itemArray.length; i++) {
                itemArray[i] = data.optString(i, null);
            }
            data.pop();
            // When any list body is present, edit fields without their own maxLines default to 5.
            maxLines = 5;
        }
        String[] radioArray = null; int checkedRadio = 0;
        if(data.asModal("radio") != null) {
            radioArray = new String[data.length()];
            for(int i=0; i<radioArray.length; i++) {
                radioArray[i] = data.optString(i, null);
            }
            data.pop();
            // Read after pop, so checkedRadio comes from the top level beside radio; its default
            // -1 means no preselection.
            checkedRadio = data.optInt("checkedRadio", -1);
            maxLines = 5;
        }
        String[] choiceArray = null; int checkedChoice = 0;
        if(data.asModal("choice") != null) {
            choiceArray = new String[data.length()];
            for(int i=0; i<choiceArray.length; i++) {
                choiceArray[i] = data.optString(i, null);
            }
            data.pop();
            // A bitmask as in whichChoice; 0 checks nothing.
            checkedChoice = data.optInt("checkedChoice");
            maxLines = 5;
        }
        TextField[] textField = null;
        if(data.asModal("text") != null) {
            textField = new TextField[data.length()];
            for(int i=0; i<textField.length; i++) {
                // Enters element i; left, top, right and bottom give padding in dp.
                data.ofModal(i);

                int[] padding = new int[]{ data.optInt("left"),data.optInt("top"),data.optInt("right"),data.optInt("bottom") };
                padding = checkPadding(padding);
                textField[i] = auxi.new TextField(data.optString("text"), data.optInt("backgroundColor"), data.optInt("color"),
                        padding, data.optInt("type"));
                data.pop();
            }
            data.pop();
        }
        EditField[] editField = null;
        if(data.asModal("edit") != null) {
            editField = new EditField[data.length()];
            for(int i=0; i<editField.length; i++) {
                data.ofModal(i);

                int[] padding = new int[]{ data.optInt("left"),data.optInt("top"),data.optInt("right"),data.optInt("bottom") };
                padding = checkPadding(padding);
                editField[i] = auxi.new EditField(data.optString("text",null),data.optString("hint",null),
                        data.optInt("backgroundColor"), data.optInt("color"),
                        padding, data.optInt("type"),data.optInt("ime"),
                        data.optBoolean("disable"),data.optInt("maxLines",maxLines));
                data.pop();
            }
            data.pop();
        }
        int[] viewSpacing = null;
        // Spacing is in dp; the instance show converts it.
        if(data.asModal("spacing") != null) {
            viewSpacing = new int[4];
            viewSpacing[0] = data.optInt("left");
            viewSpacing[1] = data.optInt("top");
            viewSpacing[2] = data.optInt("right");
            viewSpacing[3] = data.optInt("bottom");
            data.pop();
        }

        // Focus -1 means no field is focused. Action 0 lets the upper bits of focus supply the
        // action.
        int focus = data.optInt("focus", -1),
                action = data.optInt("action");
        return auxi.show(iconId, title, text, buttons,
                itemArray, radioArray, checkedRadio, choiceArray, checkedChoice,
                textField, editField, viewSpacing, focus, action);
    }
}
