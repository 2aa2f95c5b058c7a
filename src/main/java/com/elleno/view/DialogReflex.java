/*
 * Builds dialogs through a builder object that is reached only by reflection, so the
 * support-library AlertDialog builder can be used when its classes exist and the platform
 * AlertDialog.Builder otherwise. The build factories pick the builder. Each setter forwards its
 * method name, exact parameter types and arguments to the builder's public method of that
 * signature, ignores any failure, and returns this for chaining. create and show replace the
 * builder with the Dialog they return, and getDialog reports that Dialog afterwards.
 */
package com.elleno.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.elleno.util.AppUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * 使用默认AlertDialog显示对话框的简易类
 * Easy AlertDialog with Default Style
 * */
public class DialogReflex implements DialogBuilder {

    /**
     * Holds the builder until create or show runs, then the resulting Dialog, or null if that
     * reflective call failed; after that, setter calls are looked up on the Dialog's class instead
     * of the builder's.
     */
    private Object delegate;

    /**
     * 构造函数
     *
     * @param delegate DialogBuilder/Builder
     * */
    public DialogReflex(Object delegate) {
        this.delegate = delegate;
    }

    @Override
    public Context getContext() {
        Context context = null;
        try {
            // getDeclaredMethod only finds a getContext declared on the delegate's own class, not
            // one it inherits; any lookup or call failure leaves the result null.
            Method m = this.delegate.getClass().getDeclaredMethod("getContext");
            context = (Context) m.invoke(this.delegate);
        } catch (Exception ignore) {}
        return context;
    }

    /**
     * 执行方法
     *
     * @param name 方法名
     * @param parameterTypes 参数类型清单
     * @param args 参数值清单
     * */
    private DialogBuilder invoke(String name, Class<?>[] parameterTypes, Object[] args) {
        try {
            // getMethod matches public methods, inherited ones included, by exact parameter types,
            // so setTitle(int) reaches the resource-id overload and not the CharSequence one;
            // boxed Integer or Boolean arguments are unboxed by reflection to fit int.class or
            // boolean.class.
            Method m = this.delegate.getClass().getMethod(name, parameterTypes);
            m.invoke(this.delegate, args);
        } catch (Exception ignore) {}
        // Returns the wrapper rather than the builder's own return value, so chained calls keep
        // going through reflection.
        return this;
    }

    public DialogBuilder setTitle(CharSequence title) {
        return invoke("setTitle", new Class<?>[] { CharSequence.class }, new Object[] { title });
    }

    public DialogBuilder setTitle(int title) {
        return invoke("setTitle", new Class<?>[] { int.class }, new Object[] { title });
    }

    public DialogBuilder setMessage(CharSequence message) {
        return invoke("setMessage", new Class<?>[] { CharSequence.class }, new Object[] { message });
    }

    public DialogBuilder setMessage(int message) {
        return invoke("setMessage", new Class<?>[] { int.class }, new Object[] { message });
    }

    public DialogBuilder setIcon(int iconId) {
        return invoke("setIcon", new Class<?>[] { int.class }, new Object[] { iconId });
    }

    public DialogBuilder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
        return invoke("setPositiveButton", new Class<?>[] { CharSequence.class, DialogInterface.OnClickListener.class }, new Object[] { text, listener });
    }

    public DialogBuilder setPositiveButton(int text, DialogInterface.OnClickListener listener) {
        return invoke("setPositiveButton", new Class<?>[] { int.class, DialogInterface.OnClickListener.class }, new Object[] { text, listener });
    }

    public DialogBuilder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
        return invoke("setNegativeButton", new Class<?>[] { CharSequence.class, DialogInterface.OnClickListener.class }, new Object[] { text, listener });
    }

    public DialogBuilder setNegativeButton(int text, DialogInterface.OnClickListener listener) {
        return invoke("setNegativeButton", new Class<?>[] { int.class, DialogInterface.OnClickListener.class }, new Object[] { text, listener });
    }

    public DialogBuilder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
        return invoke("setNeutralButton", new Class<?>[] { CharSequence.class, DialogInterface.OnClickListener.class }, new Object[] { text, listener });
    }

    public DialogBuilder setNeutralButton(int text, DialogInterface.OnClickListener listener) {
        return invoke("setNeutralButton", new Class<?>[] { int.class, DialogInterface.OnClickListener.class }, new Object[] { text, listener });
    }

    public DialogBuilder setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
        return invoke("setOnCancelListener", new Class<?>[] { DialogInterface.OnCancelListener.class }, new Object[] { onCancelListener });
    }

    public DialogBuilder setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        return invoke("setOnDismissListener", new Class<?>[] { DialogInterface.OnDismissListener.class }, new Object[] { onDismissListener });
    }

    public DialogBuilder setOnKeyListener(DialogInterface.OnKeyListener onKeyListener) {
        return invoke("setOnKeyListener", new Class<?>[] { DialogInterface.OnKeyListener.class }, new Object[] { onKeyListener });
    }

    public DialogBuilder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
        return invoke("setItems", new Class<?>[] { CharSequence[].class, DialogInterface.OnClickListener.class }, new Object[] { items, listener });
    }

    public DialogBuilder setMultiChoiceItems(CharSequence[] items, boolean[] checkedItems, DialogInterface.OnMultiChoiceClickListener listener) {
        return invoke("setMultiChoiceItems", new Class<?>[] { CharSequence[].class, boolean[].class, DialogInterface.OnMultiChoiceClickListener.class }, new Object[] { items, checkedItems, listener });
    }

    public DialogBuilder setSingleChoiceItems(CharSequence[] items, int checkedItem, DialogInterface.OnClickListener listener) {
        return invoke("setSingleChoiceItems", new Class<?>[] { CharSequence[].class, int.class, DialogInterface.OnClickListener.class }, new Object[] { items, checkedItem, listener });
    }

    public DialogBuilder setView(View view) {
        return invoke("setView", new Class<?>[] { View.class }, new Object[] { view });
    }

    public DialogBuilder setView(View view, int viewSpacingLeft, int viewSpacingTop, int viewSpacingRight, int viewSpacingBottom) {
        return invoke("setView", new Class<?>[] { View.class, int.class, int.class, int.class, int.class }, new Object[] { view, viewSpacingLeft, viewSpacingTop, viewSpacingRight, viewSpacingBottom });
    }

    public DialogBuilder setView(int view) {
        return invoke("setView", new Class<?>[] { int.class }, new Object[] { view });
    }

    public DialogBuilder setCancelable(boolean cancelable) {
        return invoke("setCancelable", new Class<?>[] { boolean.class }, new Object[] { cancelable });
    }

    public Dialog create() {
        // Uses the static four-argument invoke because it returns the method's result; null types
        // and null arguments select and call the no-argument create.
        Dialog dialog = (Dialog) invoke(this.delegate, "create", null, null);
        // From here on the delegate is the Dialog, so getDialog returns it and builder-only
        // setters find no matching method and are ignored.
        this.delegate = dialog;
        return dialog;
    }

    public Dialog show() {
        // The builder's show both creates and displays the dialog and returns it, so the delegate
        // is swapped exactly as in create.
        Dialog dialog = (Dialog) invoke(this.delegate, "show", null, null);
        this.delegate = dialog;
        return dialog;
    }

    public Dialog show(DialogInterface.OnShowListener onShowListener) {
        // The dialog is created without being shown so the listener can be attached first; setting
        // it after show would miss the show event.
        Dialog object = this.create();
        object.setOnShowListener(onShowListener);
        object.show();
        return object;
    }

    public Dialog getDialog() {
        // Null until create or show has replaced the builder with a Dialog.
        return (this.delegate instanceof Dialog) ? (Dialog) this.delegate : null;
    }

    private static Object newInstance(String className, Class<?>[] parameterTypes, Object[] args) {
        Object o = null;
        try {
            // The class is loaded by name, so a missing support library only makes this return
            // null instead of failing at class load; a nested class is named with a dollar sign,
            // as in AlertDialog$Builder.
            Class<?> clazz = Class.forName(className);
            // getConstructor needs a public constructor with exactly these parameter types; any
            // failure, including one thrown by the constructor, yields null.
            Constructor<?> c = clazz.getConstructor(parameterTypes);
            o = c.newInstance(args);
        } catch (Exception ignore) {}
        return o;
    }

    private static Object invoke(Object object, String name, Class<?>[] parameterTypes, Object[] args) {
        Object o = null;
        try {
            Method m = object.getClass().getMethod(name, parameterTypes);
            // Returns whatever the called method returns, or null for a void method or any
            // failure.
            o = m.invoke(object, args);
        } catch (Exception ignore) {}
        return o;
    }

    /**
     * 构造新对象
     *
     * 使用V7支持库，构造对话框。
     *
     * @param context 基础实例
     * */
    public static DialogReflex build(Context context) {
        // The theme value comes from AppUtil.getResource for the AppCompat light no-action-bar
        // style and is handed on; the overload below only tries the support classes when this
        // value is above zero.
        int theme = AppUtil.getResource("android.support.v7.appcompat", "style.Theme_AppCompat_Light_NoActionBar");
        return build(context, theme);
    }

    /**
     * 构造新对象
     *
     * 使用V7支持库，构造对话框；不可用时使用系统AlertDialog。
     *
     * @param context 基础实例
     * @param theme 主题资源ID
     * */
    public static DialogReflex build(Context context, int theme) {
        // A theme of zero or below skips the support classes and goes straight to the platform
        // builder.
        if (theme > 0) {
            // The theme is applied through a support ContextThemeWrapper wrapped around the
            // caller's context, and the support builder is built on that wrapper.
            Object obj = newInstance("android.support.v7.view.ContextThemeWrapper",
                    new Class<?>[] { Context.class, int.class }, new Object[] { context, theme });
            if (obj != null) {
                obj = newInstance("android.support.v7.app.AlertDialog$Builder", new Class<?>[]{Context.class}, new Object[]{obj});
                // Either reflective construction returning null falls through to the platform
                // builder.
                if (obj != null) return new DialogReflex(obj);
            }
        }
        // The platform builder receives the plain context, so the theme value is not used on this
        // path.
        return new DialogReflex(new AlertDialog.Builder(context));
    }

}
