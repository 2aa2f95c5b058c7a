/*
 * Plain holder for a response's data, code, message, error detail and extra fields.
 */
package fenbedor;

public class ApiResponse {
    public Object data;      // 业务数据
    public String code;
    public String errorDetail;// 详细错误信息
    public String message;
    public Object extra;     // 扩展信息
 }
