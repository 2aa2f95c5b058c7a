/*
 * Turns Android dialog and view callbacks into a reflective call of a named method on a receiver,
 * or of a static method when the receiver is a Class. Each callback builds its own arguments and
 * parameter types and passes them to reflex; when data is set, data and type take the place of the
 * dialog or view. Inside reflex, bgTypes and bgDatas replace those arguments and types when they
 * are set. Fields come from the constructors or the chainable setters and are read again at each
 * event.
 */
package com.elleno.util;

import android.content.DialogInterface;
import android.view.View;

import java.lang.reflect.Method;

public class EventReflex
        implements DialogInterface.OnClickListener, DialogInterface.OnMultiChoiceClickListener,
        DialogInterface.OnCancelListener, DialogInterface.OnDismissListener,
        View.OnClickListener, View.OnLongClickListener {

    /*** 接收器 */
    private Object receiver;
    /*** 方法名 */
    private String method;
    /*** 数据类型 */
    private Class<?> type;
    /*** 数据参数 */
    private Object data;
    /*** 替代的数据类型列表 */
    private Class<?>[] bgTypes;
    /*** 替代的数据参数列表 */
    private Object[] bgDatas;

    public EventReflex(Object receiver, String method, Class<?> type, Object data) {
        this.receiver = receiver;
        this.method = method;
        this.type = type;
        this.data = data;
    }

    /**
     * With this constructor, bgTypes alone chooses the method signature and bgDatas replaces the
     * event's arguments.
     */
    public EventReflex(Object receiver, String method, Class<?>[] types, Object[] datas) {
        this.receiver = receiver;
        this.method = method;
        this.bgTypes = types;
        this.bgDatas = datas;
    }

    public EventReflex(Object receiver, String method) {
        this.receiver = receiver;
        this.method = method;
    }

    public EventReflex() {
    }

    /**
     * Returns the invoked method's result, or null when the call is skipped, the method is not
     * found or the call fails; failures are only logged.
     */
    private Object reflex(Object rec, String mtd, Class<?>[] types, Object[] datas) {
        Object rt = null;
        try {
            if (bgTypes != null) {
                //设置了data时，仅当其与最后一个参数相同才调用
                if (data != null && !data.equals(datas[datas.length - 1]))
                    return rt;
                // With bgTypes set and data 2, a dialog click with which 2 goes ahead, since which
                // is boxed to Integer 2 and equals data; which 1 returns null without any call.
                types = bgTypes;
            }
            if (bgDatas != null) {
                datas = bgDatas;
            }
            if (rec instanceof Class) {
                // Only methods declared on this class itself are found, not inherited ones, and a
                // null target invokes the method as static.
                Method m = ((Class<?>) rec).getDeclaredMethod(mtd, types);
                rt = m.invoke(null, datas);
            } else {
                Class<?> tmp = rec.getClass();
                Method m = tmp.getDeclaredMethod(mtd, types);
                rt = m.invoke(rec, datas);
            }
        } catch (NoSuchMethodException ignored) {
            Logger.t("EventReflex", mtd + " not found");
        } catch (Exception e) {
            Logger.t("EventReflex", "invoke method error", e);
        }
        return rt;
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        Object[] datas = new Object[]{data != null ? data : dialog, which, isChecked};
        Class<?>[] types = new Class<?>[]{data != null ? type : DialogInterface.class,
                int.class, boolean.class};
        reflex(receiver, method, types, datas);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Object[] datas = new Object[]{data != null ? data : dialog, which};
        Class<?>[] types = new Class<?>[]{data != null ? type : DialogInterface.class, int.class};
        reflex(receiver, method, types, datas);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancel and dismiss reuse the click signature with -1000 in the int slot, so one
        // (DialogInterface or type, int) method can serve all three dialog events.
        Object[] datas = new Object[]{data != null ? data : dialog, -1000};
        Class<?>[] types = new Class<?>[]{data != null ? type : DialogInterface.class, int.class};
        reflex(receiver, method, types, datas);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        Object[] datas = new Object[]{data != null ? data : dialog, -1000};
        Class<?>[] types = new Class<?>[]{data != null ? type : DialogInterface.class, int.class};
        reflex(receiver, method, types, datas);
    }

    @Override
    public void onClick(View v) {
        Object[] datas = new Object[]{data != null ? data : v};
        Class<?>[] types = new Class<?>[]{data != null ? type : View.class};
        reflex(receiver, method, types, datas);
    }

    @Override
    public boolean onLongClick(View v) {
        Object[] datas = new Object[]{data != null ? data : v};
        Class<?>[] types = new Class<?>[]{data != null ? type : View.class};
        Object rt = reflex(receiver, method, types, datas);
        // A void method, any result other than false, or a failure returns true and consumes the
        // long click; only an explicit false lets it through.
        return !Boolean.FALSE.equals(rt);
    }

    public EventReflex receiver(Object rec) {
        this.receiver = rec;
        return this;
    }

    public EventReflex method(String method) {
        this.method = method;
        return this;
    }

    public EventReflex type(Class<?> type) {
        this.type = type;
        return this;
    }

    public EventReflex data(Object data) {
        this.data = data;
        return this;
    }

}
