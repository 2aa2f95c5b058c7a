/*
 * Changes what a logging proxy writes for results and parameters. A ResultBean result is logged as
 * a short status line, never as its contents. The call parameters of reportStatic are logged as
 * empty. Every other case falls back to the parent handler.
 */
package belrirel;

import com.zentafen.common.bean.ResultBean;
import com.zentafen.common.proxy.LogProxyHandler;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

public class LogMaskingProxyHandler extends LogProxyHandler {

    /**
     * 存放不需要打印的方法的
     */
    public List skipMethodNames = Arrays.asList(
        "reportStatic",
        ""
    );

    public LogMaskingProxyHandler(Object obj) {
        super(obj);
    }

    @Override
    public String checkResultSecretInfo(Method srcMethod, Object result) {
        if (result instanceof ResultBean) {
            ResultBean resultBean = (ResultBean)result;
            if (resultBean.isSuccess()) {
                //成功的只记录交易成功与否，不记入日志
                return "success";
            }

            // A failed bean logs its error, then its code in brackets; error "timeout" with code
            // "504" gives "timeout [504]".
            return resultBean.getError() + " [" + resultBean.getCode() + "]";
        }

        return super.checkResultSecretInfo(srcMethod, result);
    }

    @Override
    public String checkSecretInfo(String methodName, String param) {
        return super.checkSecretInfo(methodName, param);
    }


    @Override
    public String inParameter(Method srcMethod, Object[] params) {
        String methodName = srcMethod.getName();
        if ("reportStatic".equals(methodName)) {
            return "";
        }

        return super.inParameter(srcMethod, params);
    }
}
