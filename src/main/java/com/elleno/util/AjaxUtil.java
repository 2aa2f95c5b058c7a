/*
 * Answers request descriptors held in a JsonModal against three sources: local files, app assets
 * and HTTP through a NetBaseSim. The "type" key acts like an HTTP verb. Results are always strings
 * or null: JSON text is passed through LangUtil.checkJson, other text becomes a quoted JSON
 * string, and a successful write, move or delete returns "[1]". HTTP requests marked "lock" share
 * one static slot, so a new locked request aborts the previous one.
 */
package com.elleno.util;

import com.elleno.app.CoreActivity;
import com.elleno.net.NetBaseReq;
import com.elleno.net.NetBaseRes;
import com.elleno.net.NetBaseSim;
import com.elleno.net.NetClient;
import com.elleno.net.NetReqBody;
import com.elleno.net.NetReqParam;

import java.io.File;
import java.io.InputStream;

import org.json.JSONObject;

public class AjaxUtil {
  private static final String TYPE_JSON = "json";
  private static final String TYPE_FILE = "file";
  private static final String TYPE_TEXT = "text";

  private static final String TYPE_CODE = "code";
  private static final String TYPE_CODE_OK = "code-ok";

  /**
   * The latest locked request still in flight, shared by every caller of runHttpReq.
   */
  private static NetBaseReq netReq;

  public static void abortHttpReq() {
    if (netReq != null) {
      netReq.getBaseRes().abort();
      netReq = null;
    }
  }

  /**
   * GET reads the file, POST writes it, PUT moves it and DELETE removes it. The type defaults to
   * GET, and an unknown type returns null.
   */
  public static String runFileReq(String path, JsonModal data) {
    String result = null;
    File file = new File(path);
    String type = data.optString("type", "GET");
    if (type.equals("GET")) {
      result = DataUtil.readText(file);
      if (result != null) {
        String dataType = data.optString("dataType", TYPE_JSON);
        if (dataType.equals(TYPE_JSON)) {
          result = LangUtil.checkJson(result);
        } else {
          // Non-JSON text is quoted so the caller still receives a valid JSON value.
          result = JSONObject.quote(result);
        }
      }
    } else if (type.equals("POST")) {
      // The written text is data_prefix + data + data_suffix. If all three are empty, nothing is
      // written and null is returned. data_append chooses between appending and overwriting.
      StringBuilder buf = new StringBuilder();
      String text = data.optString("data");
      String prefix = data.optString("data_prefix");
      String suffix = data.optString("data_suffix");
      if (prefix != null) {
        buf.append(prefix);
      }
      if (text != null) {
        buf.append(text);
      }
      if (suffix != null) {
        buf.append(suffix);
      }
      boolean data_append = data.optBoolean("data_append");
      if (buf.length() > 0) {
        if (DataUtil.copyTo(buf.toString(), file, data_append)) {
          result = "[1]";
        }
      }
    } else if (type.equals("PUT")) {
      File newPath = null;
      // The "data" key names the destination, resolved by AppUtil.getFilePath. The move is refused
      // if the destination already exists, and "[1]" is returned only when renameTo succeeds.
      String name = data.optString("data");
      if (name != null) {
        name = AppUtil.getFilePath(CoreActivity.getActivity(-1), name);
        newPath = new File(name);
        if (newPath.exists()) { // 已存在的文件不能使用这种方式移动
          newPath = null;
        }
      }
      if (newPath != null) {
        if (file.exists()) {
          if (file.renameTo(newPath)) {
            result = "[1]";
          }
        }
      }
    } else if (type.equals("DELETE")) {
      if (DataUtil.deleteFile(file, true)) {
        result = "[1]";
      }
    }
    return result;
  }

  public static String runAssetsReq(String path, JsonModal data) {
    InputStream input = AppUtil.getResource(CoreActivity.getActivity(-1).getAssets(), path);
    // A missing asset yields null.
    if (input == null) return null;

    String result = DataUtil.readText(input);
    if (result != null) {
      String dataType = data.optString("dataType", TYPE_JSON);
      if (dataType.equals(TYPE_JSON)) {
        result = LangUtil.checkJson(result);
      } else {
        result = JSONObject.quote(result);
      }
    }
    return result;
  }

  public static String runHttpReq(NetBaseSim net, String url, JsonModal data) {
    Object bodyOrParams;
    String type = data.optString("type");
    String body = data.optString("body");
    // A "body" means a request body with a default type of POST; without one, the parameters come
    // from "data" and the default type is GET.
    if (body != null) {
      if (type == null) {
        type = "POST";
      }
      Object content = body;
      String bodyType = data.optString("bodyType", TYPE_TEXT);
      // With bodyType "file", body is a path. If it is not a regular file, the call returns null
      // before any network work.
      if (bodyType.equals(TYPE_FILE)) {
        File src = new File(AppUtil.getFilePath(CoreActivity.getActivity(-1), body));
        if (src.isFile()) {
          content = src;
        } else {
          return null;
        }
      }
      bodyOrParams = new NetReqBody(type, content);
    } else {
      if (type == null) {
        type = "GET";
      }
      String[] datas = null;
      // Between asModal and pop, the nested object is read through data. pop runs whenever the key
      // exists, even if it is empty, so the later top-level reads are not affected.
      JsonModal params = data.asModal("data");
      if (params != null) {
        if (data.length() > 0) {
          datas = LangUtil.toParams((String[])null, data.toObject());
        }
        data.pop();
      }
      bodyOrParams = new NetReqParam(type, datas);
    }
    // Only "json" selects the JSON header set. "text", "code" and "code-ok" all use the text
    // header set.
    String dataType = data.optString("dataType", TYPE_JSON);
    String[] headerList;
    if (dataType.equals(TYPE_JSON)) {
      headerList = net.fillHeaders(NetClient.AUXI_JSON);
    } else {
      headerList = net.fillHeaders(NetClient.AUXI_TEXT);
    }
    JsonModal headers = data.asModal("headers");
    if (headers != null) {
      if (data.length() > 0) {
        headerList = LangUtil.toParams(headerList, data.toObject());
      }
      data.pop();
    }
    Object[] format = null;
    JsonModal dataF = data.asModal("format");
    if (dataF != null) {
      if (data.length() > 0) {
        format = (Object[])data.toArray(null);
      }
      data.pop();
    }
    NetBaseReq http = net.prepare(url, format, bodyOrParams, headerList);
    if (http == null) return null;

    String result;
    // A locked request first aborts the previous locked one, then takes its place.
    boolean lock = data.optBoolean("lock");
    if (lock) {
      abortHttpReq(); // 中止上一个请求
      netReq = http;
    }
    // 发送消息，并接收消息
    NetBaseRes resp = http.sendBaseReq();
    if (lock) {
      // If a later locked call aborted this request, netReq already holds the newer request and
      // must not be cleared.
      if (!http.getBaseRes().isAborted()) {
        netReq = null;
      }
    }
    if (dataType.equals(TYPE_CODE)) {
      // The body is consumed without being read. For example, result code 0 gives "[0]".
      result = "[" + resp.getResultCode() + "]";
      resp.consume();
    } else if (dataType.equals(TYPE_CODE_OK)) {
      // "code-ok" gives "[1]" only for result code 0, and null otherwise.
      if (resp.getResultCode() == 0) {
        result = "[1]";
      } else {
        result = null;
      }
      resp.consume();
    } else {
      result = resp.readText();
      if (result != null) {
        if (dataType.equals(TYPE_JSON)) {
          result = LangUtil.checkJson(result);
        } else {
          result = JSONObject.quote(result);
        }
      }
    }
    return result;
  }

}
