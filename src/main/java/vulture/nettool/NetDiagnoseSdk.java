/*
 * Implements NetDiagnoseApi with three commands sent through NNTJni.invokeSdk: initNNT with an
 * empty message, start with JSON-encoded parameters, and stop. Any string the native side returns
 * is discarded. Results arrive separately through the NNTJni callback path.
 */
package vulture.nettool;

import com.valvirex.util.JsonUtil;

import java.util.HashMap;
import java.util.Map;

public class NetDiagnoseSdk implements NetDiagnoseApi {

    private String invoke(String function, String msg) {
        return NNTJni.invokeSdk(function, msg);
    }

    @Override
    public void init() {
        invoke("initNNT", "");
    }

    @Override
    public void start(DiagnoseParams p) {
        Map in = new HashMap(13);
        in.put("serverIp", p.getServerIp());
        in.put("serverPort", p.getServerPort());
        in.put("userId", p.getUserId());
        // Gateway, network type, key and signal are not taken from DiagnoseParams; they are always
        // sent as the fixed values below.
        in.put("gwIp", "");
        in.put("gwMacAddr", "");
        in.put("netType", 0);
        in.put("netKey", "wifi");
        in.put("signalLevel", -1);
        in.put("extraData", p.getExtraData());
        in.put("osVersion", p.getOsVersion());
        in.put("sendMaxBw", p.getSendMaxBw());
        in.put("recvMaxBw", p.getRecvMaxBw());
        // Auto-detect and UDP mode are always turned off for this call.
        in.put("isAutoDetect", false);
        in.put("isUdp", false);
        // The map is serialised to one JSON object by JsonUtil and passed as the message string.
        invoke("start", JsonUtil.toJson(in));
    }

    @Override
    public void stop() {
        invoke("stop", "");
    }

}
