/*
 * Groups the engine's functions by area: setup and reset, authentication, certificate lifecycle
 * and PIN, signing and envelopes, keys and digests, symmetric ciphers, and SSL. Each method fills
 * fresh ReturnByteArray or ReturnInt holders, makes one native call and copies the outputs onto
 * the result through chained setters, mostly whatever the code. Some native functions take no
 * engine context at all. Cipher and SSL methods work on separate handles (cctx, sctx) returned by
 * cipherInit, cipher2GetHeft or sslNew, which cipherFree and sslFree release.
 */
package com.zentafen.smf.api;

import com.zentafen.smf.constant.AuthType;
import com.zentafen.smf.constant.CertChainType;
import com.zentafen.smf.constant.CertChainVerifyCertType;
import com.zentafen.smf.constant.CertMgrCmdType;
import com.zentafen.smf.constant.CertStatus;
import com.zentafen.smf.constant.CertType;
import com.zentafen.smf.constant.CipherType;
import com.zentafen.smf.constant.DigestType;
import com.zentafen.smf.constant.KeyAlgoType;
import com.zentafen.smf.constant.LocalOnly;
import com.zentafen.smf.constant.MacType;
import com.zentafen.smf.constant.ProxyProtocolType;
import com.zentafen.smf.constant.PubkeyType;
import com.zentafen.smf.constant.SctRole;
import com.zentafen.smf.constant.SignDataItem;
import com.zentafen.smf.constant.SignFlag;
import com.zentafen.smf.constant.SignFormatType;
import com.zentafen.smf.constant.SpeedTestFlag;
import com.zentafen.smf.constant.SymAlgoType;
import com.zentafen.smf.constant.SymmetricAlgorithmType;
import com.zentafen.smf.constant.UserInfo;
import com.zentafen.smf.constant.UserOption;
import com.zentafen.smf.model.ReturnByteArray;
import com.zentafen.smf.model.ReturnInt;
import com.zentafen.smf.model.SmfApiResult;
import com.zentafen.smf.model.config.user.UserConfig;
import com.zentafen.smf_api.SmfApiJavah;

import java.nio.charset.StandardCharsets;

/**
 * The Java face of the native SMF engine (libsmf, through SmfApiJavah): every call passes the
 * engine context of this instance, strings as UTF-8 bytes, and answers an SmfApiResult whose code is
 * the engine's (0 is success), with the engine's message for a failure and the outputs the callers
 * read. The init calls keep the context they get.
 */
public class SmfApi {
    private static final String LIBRARY = "smf";

    static {
        try {
            System.loadLibrary(LIBRARY);
        } catch (UnsatisfiedLinkError e) {
            // the calls then fail with UnsatisfiedLinkError where they are made
        }
    }

    private final SmfApiJavah javah = new SmfApiJavah();
    /**
     * Opaque engine handle, null until an init call succeeds or setCtx runs; unInitialize leaves
     * it set.
     */
    private byte[] ctx;

    private static byte[] bytes(String text) {
        // Keeps null as null instead of turning it into an empty array.
        return text == null ? null : text.getBytes(StandardCharsets.UTF_8);
    }

    private static String text(ReturnByteArray value) {
        // Decodes the holder's bytes as UTF-8; it needs the holder's value to be a byte array, not
        // null.
        return new String(value.getValue(), StandardCharsets.UTF_8);
    }

    private SmfApiResult result(int code) {
        // A zero code yields a bare result. Any other code costs two more native calls, first the
        // error string and then the last detail error, both against the current ctx, which is
        // still null before any init.
        SmfApiResult result = new SmfApiResult(code);
        if (code != 0) {
            ReturnByteArray message = new ReturnByteArray();
            javah.SMF_ErrString(ctx, code, message);
            result.setMessage(text(message));
            ReturnByteArray detail = new ReturnByteArray();
            javah.SMF_GetLastDetailError(ctx, code, detail);
            result.setDetailMessage(text(detail));
        }
        return result;
    }

    /**
     * A result with the given code and no engine call (functions a mode does not offer).
     */
    public SmfApiResult updateResult(int code) {
        // A non-zero code still goes through result, so the engine's message and detail for that
        // code are filled in.
        return result(code);
    }

    public void setCtx(byte[] ctx) {
        // Replaces the engine handle used by every later call on this instance.
        this.ctx = ctx;
    }

    // ------------------------------------------------------------ init

    public SmfApiResult initConfig(UserConfig userConfig) {
        // Passes the config object as it is; this call neither needs ctx nor changes it.
        return result(javah.SMF_ConfigInit(userConfig));
    }

    public SmfApiResult initLocalEnvInit(String userId, String certServerUrl, String certDir, String devDfk,
                                         String param) {
        ReturnByteArray context = new ReturnByteArray();
        int code = javah.SMF_LocalEnvInit(bytes(userId), bytes(certServerUrl), bytes(certDir), bytes(devDfk),
                bytes(param), context);
        // On failure ctx keeps its earlier value, so the result carries that older handle, or null
        // before any successful init.
        if (code == 0) {
            ctx = context.getValue();
        }
        return result(code).setCtx(ctx);
    }

    public SmfApiResult initializeOfflineEx(String tid, String configPath, String certSearchDir, String devDfk) {
        ReturnByteArray context = new ReturnByteArray();
        int code = javah.SMF_InitializeOffline_Ex(bytes(tid), bytes(configPath), bytes(certSearchDir),
                bytes(devDfk), context);
        // Same rule as in initLocalEnvInit: ctx changes only on a zero code.
        if (code == 0) {
            ctx = context.getValue();
        }
        return result(code).setCtx(ctx);
    }

    public SmfApiResult unInitialize() {
        // Leaves the field ctx as it was; nothing here resets it to null.
        return result(javah.SMF_Uninitialize(ctx));
    }

    public SmfApiResult resetAll() {
        return result(javah.SMF_ResetAll(ctx));
    }

    public SmfApiResult resetAllData() {
        // Unlike resetAll, this passes no context, so it does not depend on an earlier init.
        return result(javah.SMF_ResetAllData());
    }

    public SmfApiResult setOption(UserOption option, Object value) {
        return result(javah.SMF_SetOption(ctx, option.code(), value));
    }

    public SmfApiResult getInfo(UserInfo info) {
        SmfApiResult result = result(javah.SMF_GetInfo(ctx, info.code(), info.object()));
        // The native call fills info's own holder object, and to_string reads it back; data stays
        // null on failure.
        return result.setData(result.isSuccess() ? info.to_string() : null);
    }

    public SmfApiResult getSdkVersion() {
        ReturnByteArray version = new ReturnByteArray();
        // The version text is read even when the code is non-zero.
        return result(javah.SMF_GetSdkVersion(version)).setSdkVersion(text(version));
    }

    public SmfApiResult setProxyParam(ProxyProtocolType type, String param) {
        // The protocol is sent as its enum ordinal, so reordering ProxyProtocolType constants
        // changes the number the engine receives; the same holds for every ordinal passed below.
        return result(javah.SMF_SetProxyParam(type.ordinal(), bytes(param)));
    }

    public SmfApiResult registerUser(String certServerUrl, String userName, String password, String email,
                                     String phone) {
        // Passes Java strings rather than UTF-8 bytes, and no context.
        return result(javah.SMF_RegisterUser(certServerUrl, userName, password, email, phone));
    }

    // ------------------------------------------------------------ authentication

    public SmfApiResult initAuthEx(AuthType authType, String mobile, String userId, String idCard,
                                   String userAuthExt) {
        ReturnByteArray response = new ReturnByteArray();
        // Joins the four parts with a vertical bar, and concatenation turns null into the text
        // null. For example, mobile 138, userId u1, a null idCard and an empty ext give
        // 138|u1|null|. No part may contain a vertical bar, because that would shift the fields
        // after it.
        String request = mobile + "|" + userId + "|" + idCard + "|" + userAuthExt;
        int code = javah.SMF_InitAuth(ctx, authType.ordinal(), bytes(request), response);
        // The raw response bytes are attached whatever the code.
        return result(code).setAuthResp(response.getValue());
    }

    public SmfApiResult doAuthEx(String userId, String password, String sms, boolean thirdAuth) {
        return result(javah.SMF_DoAuthEx(ctx, bytes(userId), bytes(password), bytes(sms), thirdAuth));
    }

    public SmfApiResult certFastAuthPre(AuthType authType, String mobile, String userId, String idCard,
                                        String userAuthExt) {
        // Makes the same native call with the same request string as initAuthEx.
        return initAuthEx(authType, mobile, userId, idCard, userAuthExt);
    }

    public SmfApiResult certFastMgr(CertMgrCmdType cmd, AuthType authType, String userId, String password,
                                    String userAuthExt, String pin) {
        // The command is sent by its getCode value, but the auth type by its ordinal.
        return result(javah.SMF_CertFastMgr(ctx, cmd.getCode(), authType.ordinal(), bytes(userId), bytes(password),
                bytes(userAuthExt), bytes(pin)));
    }

    public SmfApiResult clearAuthToken() {
        return result(javah.SMF_ClearAuthToken(ctx));
    }

    public SmfApiResult getExtraAuthData() {
        ReturnByteArray data = new ReturnByteArray();
        return result(javah.SMF_GetExtraAuthData(ctx, data)).setData(text(data));
    }

    // ------------------------------------------------------------ certificates

    public SmfApiResult certState(LocalOnly where) {
        ReturnInt state = new ReturnInt();
        SmfApiResult result = result(javah.SMF_CertState(ctx, where.ordinal(), state));
        // NOT_FOUND is the answer when no CertStatus has the engine's number; if several shared
        // that number, the last would win. The state holder is read even when the call failed.
        CertStatus status = CertStatus.NOT_FOUND;
        for (CertStatus each : CertStatus.values()) {
            if (each.getStatus() == state.getValue()) {
                status = each;
            }
        }
        return result.setCertStatus(status);
    }

    public SmfApiResult certEnroll(String pin) {
        return result(javah.SMF_CertEnroll(ctx, bytes(pin)));
    }

    public SmfApiResult certEnrollOffline(String param, String certDn) {
        ReturnByteArray request = new ReturnByteArray();
        // The engine's request bytes are returned in certRequest whatever the code.
        return result(javah.SMF_CertEnrollOffline(ctx, bytes(param), bytes(certDn), request))
                .setCertRequest(request.getValue());
    }

    public SmfApiResult certDelay() {
        return result(javah.SMF_CertDelay(ctx));
    }

    public SmfApiResult certDelayOffline() {
        ReturnByteArray request = new ReturnByteArray();
        return result(javah.SMF_CertDelayOffline(ctx, request)).setCertRequest(request.getValue());
    }

    public SmfApiResult certRevoke() {
        return result(javah.SMF_CertRevoke(ctx));
    }

    public SmfApiResult certRevokeOffline() {
        return result(javah.SMF_CertRevokeOffline(ctx));
    }

    public SmfApiResult certRevokeByCid(String certId) {
        return result(javah.SMF_CertRevokeByCid(ctx, bytes(certId)));
    }

    public SmfApiResult certRevokeByCids(String certIds) {
        ReturnByteArray messages = new ReturnByteArray();
        // The id list goes to the engine as one Java string, and the engine's messages come back
        // as text in revokeMessage.
        return result(javah.SMF_CertRevokeByCids(ctx, certIds, messages)).setRevokeMessage(text(messages));
    }

    public SmfApiResult certInstallOffline(String p7SourcePath) {
        return result(javah.SMF_CertInstallOffline(ctx, bytes(p7SourcePath)));
    }

    public SmfApiResult encCertInstallOffline(String encCertSourcePath, String encCertPassword) {
        return result(javah.SMF_EncCertInstallOffline(ctx, bytes(encCertSourcePath), bytes(encCertPassword)));
    }

    public SmfApiResult certUpdateAlias(String certId, String alias) {
        // Passes the id and the alias as Java strings rather than UTF-8 bytes.
        return result(javah.SMF_CertAliasUpdate(ctx, certId, alias));
    }

    public SmfApiResult certQueryAllLocal(String dfkTip, String devDfk) {
        ReturnByteArray list = new ReturnByteArray();
        // The filter is sent as dfkTip|devDfk, and a null part becomes the text null.
        return result(javah.SMF_CertQueryAllLocal(ctx, bytes(dfkTip + "|" + devDfk), list)).setCertList(text(list));
    }

    public SmfApiResult certQueryAllEndpoint() {
        ReturnByteArray list = new ReturnByteArray();
        return result(javah.SMF_CertQueryAllEndpoint(ctx, list)).setCertList(text(list));
    }

    public SmfApiResult importPfx(boolean sign, byte[] pfx, byte[] password) {
        // The PFX and its password are passed as raw bytes, not through the UTF-8 helper.
        return result(javah.SMF_ImportPfx(ctx, sign, pfx, password));
    }

    public SmfApiResult exportCertificate(CertType type) {
        ReturnByteArray cert = new ReturnByteArray();
        // Type codes are the ordinal plus one, so the first CertType sends 1 and the second sends
        // 2. exportPublicKey below instead sends a boolean that is true only for SIGN.
        return result(javah.SMF_ExportCertificate(ctx, type.ordinal() + 1, cert)).setB64Cert(text(cert));
    }

    public SmfApiResult exportPublicKey(CertType type, PubkeyType format) {
        ReturnByteArray key = new ReturnByteArray();
        return result(javah.SMF_ExportPublicKey(ctx, type == CertType.SIGN, format.getCode(), key))
                .setB64PublicKey(text(key));
    }

    public SmfApiResult getCid() {
        ReturnByteArray cid = new ReturnByteArray();
        return result(javah.SMF_GetCid(ctx, cid)).setCertCid(text(cid));
    }

    public SmfApiResult getCertInfo(CertType type, String option) {
        ReturnByteArray info = new ReturnByteArray();
        // The option is sent as UTF-8 bytes, and the answer is decoded into certInfo;
        // getCertInfoByOid below fills the same field.
        return result(javah.SMF_GetCertInfo(ctx, type.ordinal() + 1, bytes(option), info)).setCertInfo(text(info));
    }

    public SmfApiResult getCertInfoByOid(CertType type, String oid) {
        ReturnByteArray info = new ReturnByteArray();
        return result(javah.SMF_GetCertInfoByOid(ctx, type.ordinal() + 1, bytes(oid), info)).setCertInfo(text(info));
    }

    public SmfApiResult getCertExpired() {
        ReturnInt days = new ReturnInt();
        // The days left are read from the holder even when the call fails.
        return result(javah.SMF_GetCertExpired(ctx, days)).setLeftDays(days.getValue());
    }

    public SmfApiResult verifyPin(String pin) {
        ReturnInt retry = new ReturnInt();
        // The engine's retry count is attached on success and on failure alike.
        return result(javah.SMF_VerifyPin(ctx, bytes(pin), retry)).setRetryCount(retry.getValue());
    }

    public SmfApiResult changePin(String oldPin, String newPin) {
        ReturnInt retry = new ReturnInt();
        return result(javah.SMF_ChangePin(ctx, bytes(oldPin), bytes(newPin), retry)).setRetryCount(retry.getValue());
    }

    public SmfApiResult pinReset(String pin) {
        return result(javah.SMF_PinReset(ctx, bytes(pin)));
    }

    public SmfApiResult pinResetOffline(String adminPin, String pin) {
        // The offline reset carries the admin PIN and the new PIN, while the online form sends
        // only the new one.
        return result(javah.SMF_PinResetOffline(ctx, bytes(adminPin), bytes(pin)));
    }

    // ------------------------------------------------------------ signing and envelopes

    public SmfApiResult signData(String data) {
        ReturnByteArray signed = new ReturnByteArray();
        return result(javah.SMF_SignData(ctx, bytes(data), signed)).setSignedMsg(text(signed));
    }

    public SmfApiResult signData(String data, DigestType digestType, int certType) {
        ReturnByteArray signed = new ReturnByteArray();
        SmfApiResult result = result(javah.SMF_SignData_Ext(ctx, bytes(data), digestType.ordinal(), certType, signed));
        // Unlike the one-argument form, this also keeps the signature as raw bytes in receiveMsg;
        // certType is passed through as a plain int.
        return result.setSignedMsg(text(signed)).setReceiveMsg(signed.getValue());
    }

    public SmfApiResult signDataEx(String data) {
        ReturnByteArray signed = new ReturnByteArray();
        return result(javah.SMF_SignData_ex(ctx, bytes(data), signed)).setSignedMsg(text(signed));
    }

    public SmfApiResult signDataByPriKey(String priSignKeyFlag, boolean priEncKeyFlag, String data,
                                         SignFormatType format) {
        ReturnByteArray signed = new ReturnByteArray();
        // Works from the key flags alone, with no engine context; the signature is returned only
        // in receiveMsg.
        return result(javah.SMF_SignDataByPriKey(bytes(priSignKeyFlag), priEncKeyFlag, bytes(data), format.ordinal(),
                signed)).setReceiveMsg(signed.getValue());
    }

    public SmfApiResult verifyData(DigestType digestType, String signedMsg, String cert, String data) {
        // Verification answers only through the code, since no output holder is passed.
        return result(javah.SMF_VerifyData(ctx, bytes(signedMsg), digestType.ordinal(), bytes(cert), bytes(data)));
    }

    public SmfApiResult verifyData(String pubKey, PubkeyType pubkeyType, DigestType digestType, String input,
                                   String signedText) {
        return result(javah.SMF_VerifyData_ex(ctx, pubKey, pubkeyType.getCode(), digestType.ordinal(), input,
                signedText));
    }

    public SmfApiResult signMessage(String data) {
        ReturnByteArray signed = new ReturnByteArray();
        return result(javah.SMF_SignMessage(ctx, bytes(data), signed)).setSignedMsg(text(signed));
    }

    public SmfApiResult signMessageEx(String data, DigestType digestType, SignFlag flag) {
        ReturnByteArray signed = new ReturnByteArray();
        // The sign flag is sent by its getCode value and the digest by its ordinal.
        return result(javah.SMF_SignMessage_Ext(ctx, bytes(data), digestType.ordinal(), flag.getCode(), signed))
                .setSignedMsg(text(signed));
    }

    public SmfApiResult verifyMessage(String signedMessage) {
        return result(javah.SMF_VerifyMessage(ctx, bytes(signedMessage)));
    }

    public SmfApiResult verifyMessageEx(String signedMessage, boolean detached) {
        ReturnByteArray original = new ReturnByteArray();
        // Detached maps to 1 and attached to 0; the original bytes are read from the holder into
        // original.
        return result(javah.SMF_VerifyMessage_Ex(ctx, bytes(signedMessage), detached ? 1 : 0, original))
                .setOriginal(original.getValue());
    }

    public SmfApiResult verifyMessageEx(String signedMessage, String signCert, String originData) {
        return result(javah.SMF_VerifyMessage_Ext(ctx, bytes(signedMessage), bytes(signCert), bytes(originData)));
    }

    public SmfApiResult verifyMessageOnline(String signedMessage, String signCert, String originData) {
        // The online form passes Java strings, unlike the byte arrays that verifyMessageEx passes.
        return result(javah.SMF_VerifyMessageOnline(ctx, signedMessage, signCert, originData));
    }

    public SmfApiResult parseSignedMessage(String signedMessage, int index, SignDataItem item) {
        ReturnByteArray value = new ReturnByteArray();
        // Parses without the engine context; the index and the item code are passed through
        // unchanged.
        return result(javah.SMF_ParseSignedMessage(signedMessage, index, item.getCode(), value)).setData(text(value));
    }

    public SmfApiResult encryptMessage(String[] certificates, String originalText) {
        ReturnByteArray message = new ReturnByteArray();
        // Each certificate string becomes its own UTF-8 array, and a null entry stays null. The
        // count passed is the array length, so an empty array sends zero certificates.
        byte[][] certs = new byte[certificates.length][];
        for (int i = 0; i < certs.length; i++) {
            certs[i] = bytes(certificates[i]);
        }
        return result(javah.SMF_EncryptMessage(ctx, certs, certs.length, bytes(originalText), message))
                .setPkcs7Msg(text(message));
    }

    public SmfApiResult encryptMessage(String receiverCert, String senderCert, String plainText,
                                       PubkeyType signAlgorithm, SymmetricAlgorithmType encryptionAlgorithm) {
        ReturnByteArray message = new ReturnByteArray();
        // The symmetric algorithm is sent by its getDesc string, and the signing algorithm by its
        // code.
        return result(javah.SMF_EncryptMessageEx(ctx, receiverCert, senderCert, plainText, signAlgorithm.getCode(),
                encryptionAlgorithm.getDesc(), message)).setPkcs7Msg(text(message));
    }

    public SmfApiResult encryptMessageAndSign(String[] receiverCerts, String plainMsg) {
        ReturnByteArray message = new ReturnByteArray();
        byte[][] certs = new byte[receiverCerts.length][];
        for (int i = 0; i < certs.length; i++) {
            certs[i] = bytes(receiverCerts[i]);
        }
        return result(javah.SMF_EncryptMessageAndSign(ctx, certs, certs.length, bytes(plainMsg), message))
                .setData(text(message));
    }

    public SmfApiResult decryptMessage(String cipherText) {
        ReturnByteArray original = new ReturnByteArray();
        return result(javah.SMF_DecryptMessage(ctx, bytes(cipherText), original)).setOriginal(original.getValue());
    }

    public SmfApiResult decryptMessage(String cipherText, SymmetricAlgorithmType algorithm) {
        ReturnByteArray original = new ReturnByteArray();
        ReturnByteArray sender = new ReturnByteArray();
        // Uses two holders: the plaintext goes to original, and the second holder's bytes go to
        // receiveMsg.
        return result(javah.SMF_DecryptMessageEx(ctx, cipherText, algorithm.getDesc(), original, sender))
                .setOriginal(original.getValue()).setReceiveMsg(sender.getValue());
    }

    public SmfApiResult SMF_DecryptMessageAndVerify(String pkcs7Msg) {
        ReturnByteArray original = new ReturnByteArray();
        return result(javah.SMF_DecryptMessageAndVerify(ctx, bytes(pkcs7Msg), original))
                .setOriginal(original.getValue());
    }

    public SmfApiResult encAppData(int protocolType, byte[] original, boolean rsa) {
        ReturnByteArray cipher = new ReturnByteArray();
        ReturnInt flag = new ReturnInt();
        // Needs no context; the protocol type and the rsa flag pass through, and the engine's flag
        // comes back in encFlag.
        return result(javah.SMF_EncAppData(protocolType, original, rsa, cipher, flag))
                .setCipherText(cipher.getValue()).setEncFlag(flag.getValue());
    }

    public SmfApiResult mac(MacType type, byte[] key, byte[] data) {
        ReturnByteArray mac = new ReturnByteArray();
        return result(javah.SMF_Mac(ctx, type.getCode(), key, data, mac)).setReceiveMsg(mac.getValue());
    }

    public SmfApiResult mac2(MacType type, byte[] key, byte[] data) {
        ReturnByteArray mac = new ReturnByteArray();
        // Makes the same native call as mac; the only difference is that the MAC lands in
        // cipherText instead of receiveMsg.
        return result(javah.SMF_Mac(ctx, type.getCode(), key, data, mac)).setCipherText(mac.getValue());
    }

    // ------------------------------------------------------------ keys

    public SmfApiResult genRandom(int length) {
        ReturnByteArray random = new ReturnByteArray();
        // Runs without the engine context; the length passes through, and the bytes come back in
        // random.
        return result(javah.SMF_GenRandom(length, random)).setRandom(random.getValue());
    }

    public SmfApiResult genSessionKey(SymAlgoType type, int mode) {
        ReturnByteArray key = new ReturnByteArray();
        // The generated key is returned in the cipherText field.
        return result(javah.SMF_GenSessionKey(type.getCode(), mode, key)).setCipherText(key.getValue());
    }

    public SmfApiResult genKeyPair(KeyAlgoType type, int length, byte[] input) {
        ReturnByteArray publicKey = new ReturnByteArray();
        ReturnByteArray privateKey = new ReturnByteArray();
        // Here ctx goes fourth, after the inputs, rather than first as in most calls.
        return result(javah.SMF_GenKeyPair(type.getCode(), length, input, ctx, publicKey, privateKey))
                .setPublicKey(publicKey.getValue()).setPrivateKey(privateKey.getValue());
    }

    public SmfApiResult publicKeyConvert(PubkeyType type, byte[] key, PubkeyType newType) {
        ReturnByteArray converted = new ReturnByteArray();
        // Converts between public-key formats by code, with no engine context; the result lands in
        // publicKey.
        return result(javah.SMF_PublicKeyConvert(type.getCode(), key, newType.getCode(), converted))
                .setPublicKey(converted.getValue());
    }

    public SmfApiResult privateKeyConvert(KeyAlgoType type, byte[] key, byte[] hmacKey) {
        ReturnByteArray converted = new ReturnByteArray();
        return result(javah.SMF_PrivateKeyConvert(type.getCode(), key, hmacKey, converted))
                .setPrivateKey(converted.getValue());
    }

    public SmfApiResult encryptDataByPubkey(int keyType, String pubkey, String plainText, int mode) {
        ReturnByteArray cipher = new ReturnByteArray();
        // Takes the public key and the text as Java strings and no context; mode and keyType pass
        // through as ints.
        return result(javah.SMF_EnCryptDataByPubKey(keyType, pubkey, plainText, mode, cipher))
                .setCipherText(cipher.getValue());
    }

    public SmfApiResult decryptDataByPrikey(String priSignKeyFlag, boolean priEncKeyFlag, String cipherText,
                                            int mode) {
        ReturnByteArray plain = new ReturnByteArray();
        // The decrypted bytes land in cipherText, as they do in decryptDataBySessionKey and
        // decSessionKeyAndVerify.
        return result(javah.SMF_DeCryptDataByPriKey(priSignKeyFlag, priEncKeyFlag, cipherText, mode, plain))
                .setCipherText(plain.getValue());
    }

    public SmfApiResult eccDecryptData(String encryptedData, int symAlgId) {
        ReturnByteArray plain = new ReturnByteArray();
        // The plaintext lands in original here, not in cipherText as in the other decrypt helpers.
        return result(javah.SMF_EccDeCryptData(ctx, encryptedData, symAlgId, plain)).setOriginal(plain.getValue());
    }

    public SmfApiResult encryptDataBySessionKey(byte[] original, SymmetricAlgorithmType type, byte[] iv) {
        ReturnByteArray cipher = new ReturnByteArray();
        return result(javah.SMF_EncryptDataBySessionKey(ctx, original, type.getDesc(), iv, cipher))
                .setCipherText(cipher.getValue());
    }

    public SmfApiResult decryptDataBySessionKey(byte[] cipherText, byte[] iv) {
        ReturnByteArray plain = new ReturnByteArray();
        return result(javah.SMF_DecryptDataBySessionKey(ctx, cipherText, iv, plain)).setCipherText(plain.getValue());
    }

    public SmfApiResult encSessionKeyAndSign(String plainText, String recipientCert, PubkeyType signAlgorithm) {
        ReturnByteArray cipher = new ReturnByteArray();
        return result(javah.SMF_EncSessionkeyAndSign(ctx, plainText, recipientCert, signAlgorithm.getCode(), cipher))
                .setCipherText(cipher.getValue());
    }

    public SmfApiResult decSessionKeyAndVerify(String signedData, String signCert, PubkeyType encSign, int flag) {
        ReturnByteArray plain = new ReturnByteArray();
        return result(javah.SMF_DecSessionkeyAndVerify(ctx, signedData, signCert, encSign.getCode(), flag, plain))
                .setCipherText(plain.getValue());
    }

    public SmfApiResult decryptSessionKey(String encryptedKey, CipherType type, int encSign) {
        ReturnByteArray key = new ReturnByteArray();
        return result(javah.SMF_DeryptSessionKey(ctx, encryptedKey, type.getCode(), encSign, key))
                .setCipherText(key.getValue());
    }

    public SmfApiResult GenPKCS10Req(String subject, String priSignKeyFlag, boolean priEncKeyFlag, String publicKey,
                                     String signHashAlgorithm) {
        ReturnByteArray request = new ReturnByteArray();
        // The sign-key flag and the public key are sent joined as one priSignKeyFlag|publicKey
        // argument.
        return result(javah.SMF_GenCertReq(ctx, bytes(subject), priEncKeyFlag, bytes(priSignKeyFlag + "|" + publicKey),
                bytes(signHashAlgorithm), request)).setCertRequest(request.getValue());
    }

    public SmfApiResult verifyCert(CertChainType chainType, byte[] trustedCerts, byte[] cert,
                                   CertChainVerifyCertType verifyType, int trustedCount) {
        // Chain verification runs without the engine context, and only the code reports the
        // outcome.
        return result(javah.SMF_VerifyCert(chainType.getCode(), trustedCerts, cert, verifyType.ordinal(), trustedCount));
    }

    public SmfApiResult digest(DigestType type, byte[] data) {
        ReturnByteArray digest = new ReturnByteArray();
        // The digest type is sent by its ordinal, and the hash bytes come back in digestText.
        return result(javah.SMF_Digest(ctx, type.ordinal(), data, digest)).setDigestText(digest.getValue());
    }

    // ------------------------------------------------------------ symmetric ciphers

    /**
     * One-shot: init, update, final and free of a cipher context.
     */
    public SmfApiResult cipher(SymmetricAlgorithmType type, byte[] key, byte[] iv, byte[] data, boolean encrypt) {
        // An init failure returns at once; no cipher context exists yet, so nothing is freed.
        SmfApiResult init = cipherInit(type, key, iv, encrypt);
        if (!init.isSuccess()) {
            return init;
        }
        byte[] cctx = init.getCctx();
        SmfApiResult update = cipherUpdate(cctx, data);
        // A failed update skips the final step and becomes the answer itself.
        SmfApiResult last = update.isSuccess() ? cipherFinal(cctx) : update;
        // The context is freed both on success and on update failure; the free call's own result
        // is dropped.
        cipherFree(cctx);
        // The output is update's bytes followed by final's, with null parts counting as empty. For
        // example, 16 bytes from update and 4 from final give 20 bytes on the final step's result.
        return last.isSuccess() ? last.setCipherText(concat(update.getCipherText(), last.getCipherText())) : last;
    }

    public SmfApiResult cipher2(byte[] cctx, SymmetricAlgorithmType type, byte[] key, byte[] iv, int encrypt) {
        ReturnByteArray out = new ReturnByteArray();
        // The direction is passed as an int, exactly the caller's encrypt value.
        return result(javah.SMF_Cipher2(cctx, type.getDesc(), key, iv, out, encrypt)).setCipherText(out.getValue());
    }

    public SmfApiResult cipher2GenKey(byte[] cctx, byte[] heft) {
        // Puts the caller's own cctx array into cipherText; no separate output holder is used.
        return result(javah.SMF_Cipher2GenKey(cctx, heft)).setCipherText(cctx);
    }

    public SmfApiResult cipher2GetHeft(SctRole role, int keyLength) {
        ReturnByteArray cctx = new ReturnByteArray();
        ReturnByteArray heft = new ReturnByteArray();
        // One native call returns both a cipher context, kept in cctx, and heft bytes, kept in
        // session_heft.
        SmfApiResult result = result(javah.SMF_Cipher2GetHeft(role.ordinal(), keyLength, cctx, heft))
                .setCctx(cctx.getValue());
        result.setSession_heft(heft.getValue());
        return result;
    }

    /**
     * Encrypts the given key under the device key of the id: the engine context is primed with that
     * key, then encrypts.
     */
    public SmfApiResult cipherByKeyId(int keyId, SymmetricAlgorithmType type, String keyType, byte[] key, byte[] iv) {
        // The key id and the algorithm|keyType string prime the engine context ctx itself, not a
        // separate cipher context. A non-zero code ends the call before any encryption.
        int code = javah.SMF_Cipher2Init(ctx, type.getDesc() + "|" + keyType, iv, keyId);
        if (code != 0) {
            return result(code);
        }
        ReturnByteArray out = new ReturnByteArray();
        // The final 1 selects encryption, and the key bytes are the data that gets encrypted.
        return result(javah.SMF_Cipher2(ctx, type.getDesc(), key, iv, out, 1)).setCipherText(out.getValue());
    }

    public SmfApiResult cipherInit(SymmetricAlgorithmType type, byte[] key, byte[] iv, boolean encrypt) {
        ReturnByteArray cctx = new ReturnByteArray();
        // The algorithm name is sent as UTF-8 bytes and the direction as 1 to encrypt or 0 to
        // decrypt; the returned cctx must later go to cipherFree.
        return result(javah.SMF_CipherInit(ctx, bytes(type.getDesc()), key, iv, encrypt ? 1 : 0, cctx))
                .setCctx(cctx.getValue());
    }

    public SmfApiResult cipherUpdate(byte[] cctx, byte[] data) {
        ReturnByteArray out = new ReturnByteArray();
        return result(javah.SMF_CipherUpdate(cctx, data, out)).setCipherText(out.getValue());
    }

    public SmfApiResult cipherUpdate(byte[] cctx, byte[] data, byte[] flag) {
        ReturnByteArray out = new ReturnByteArray();
        // This variant passes an extra flag with each chunk.
        return result(javah.SMF_CipherUpdateExt(cctx, data, flag, out)).setCipherText(out.getValue());
    }

    public SmfApiResult cipherFinal(byte[] cctx) {
        ReturnByteArray out = new ReturnByteArray();
        return result(javah.SMF_CipherFinal(cctx, out)).setCipherText(out.getValue());
    }

    public SmfApiResult cipherFinalExtEnc(byte[] cctx) {
        ReturnByteArray out = new ReturnByteArray();
        ReturnByteArray flag = new ReturnByteArray();
        // This encryption final also returns a verify flag, held in cipherVerifyFlag, while
        // cipherFinalExtDec takes a flag as input.
        return result(javah.SMF_CipherFinalExtEnc(cctx, out, flag)).setCipherText(out.getValue())
                .setCipherVerifyFlag(flag.getValue());
    }

    public SmfApiResult cipherFinalExtDec(byte[] cctx, byte[] flag) {
        ReturnByteArray out = new ReturnByteArray();
        return result(javah.SMF_CipherFinalExtDec(cctx, flag, out)).setCipherText(out.getValue());
    }

    public SmfApiResult cipherFree(byte[] cctx) {
        return result(javah.SMF_CipherFree(cctx));
    }

    private static byte[] concat(byte[] first, byte[] second) {
        // Null halves count as empty, so two nulls give an empty array rather than null.
        byte[] a = first == null ? new byte[0] : first;
        byte[] b = second == null ? new byte[0] : second;
        byte[] both = new byte[a.length + b.length];
        System.arraycopy(a, 0, both, 0, a.length);
        System.arraycopy(b, 0, both, a.length, b.length);
        return both;
    }

    // ------------------------------------------------------------ SSL

    public SmfApiResult sslNew() {
        ReturnByteArray sctx = new ReturnByteArray();
        // The returned sctx is the handle every SSL method below takes, and sslFree releases it.
        return result(javah.SMF_SSLNew(ctx, sctx)).setSctx(sctx.getValue());
    }

    public SmfApiResult sslNewEx(boolean clientAuth) {
        ReturnByteArray sctx = new ReturnByteArray();
        // clientAuth is sent as 1 or 0.
        return result(javah.SMF_SSLNew_Ex(ctx, clientAuth ? 1 : 0, sctx)).setSctx(sctx.getValue());
    }

    public SmfApiResult sslFree(byte[] sctx) {
        return result(javah.SMF_SSLFree(sctx));
    }

    public SmfApiResult sslSetSocket(byte[] sctx, int socket) {
        return result(javah.SMF_SSLSetSocket(sctx, socket));
    }

    public SmfApiResult sslGetSocket(byte[] sctx) {
        ReturnInt socket = new ReturnInt();
        return result(javah.SMF_SSLGetSoket(sctx, socket)).setSocket(socket.getValue());
    }

    public SmfApiResult sslConnect(byte[] sctx, String host, int port, int type) {
        // Only the host is converted to bytes; port and type pass through unchanged.
        return result(javah.SMF_SSLConnect(sctx, bytes(host), port, type));
    }

    public SmfApiResult sslConnectSynSocket(byte[] sctx, int socket) {
        return result(javah.SMF_SSLConnectSynSocket(sctx, socket));
    }

    public SmfApiResult sslConnectAsynSocket(byte[] sctx, int socket) {
        return result(javah.SMF_SSLConnectAsynSocket(sctx, socket));
    }

    public SmfApiResult sslGetClientAddress(byte[] sctx) {
        ReturnByteArray address = new ReturnByteArray();
        return result(javah.SMF_SSLGetClientAddress(sctx, address)).setAddress(address.getValue());
    }

    public SmfApiResult sslSend(byte[] sctx, byte[] message) {
        ReturnInt sent = new ReturnInt();
        // The byte count the engine reports as sent is returned in sendLength.
        return result(javah.SMF_SSLSendEx(sctx, message, sent)).setSendLength(sent.getValue());
    }

    public SmfApiResult sslRecv(byte[] sctx) {
        ReturnByteArray received = new ReturnByteArray();
        return result(javah.SMF_SSLRecv(sctx, received)).setReceiveMsg(received.getValue());
    }

    public SmfApiResult sslPending(byte[] sctx) {
        // Any figure the engine reports here comes only through the return code, since no holder
        // is passed.
        return result(javah.SMF_SSLPending(sctx));
    }

    public SmfApiResult sslClearSession(byte[] sctx) {
        return result(javah.SMF_SSLClearSession(sctx));
    }

    public SmfApiResult sslShutdown(byte[] sctx) {
        return result(javah.SMF_SSLShutdown(sctx));
    }

    public SmfApiResult sslConnectTest(String host, int port, int connectTimeout, int times, boolean clientAuth) {
        // Runs without the engine context; clientAuth is passed straight through.
        return result(javah.SMF_SSLConnectTest(host, port, connectTimeout, times, clientAuth));
    }

    /**
     * Times the given number of connections (SMF_SSLConnectTest) and answers the mean time per
     * connection (ms) and connections per second.
     */
    public SmfApiResult sslSpeedTest(String host, int port, int connectTimeout, int times, SpeedTestFlag flag) {
        long start = System.nanoTime();
        // Client authentication is requested for every SpeedTestFlag except the first constant.
        SmfApiResult result = result(javah.SMF_SSLConnectTest(host, port, connectTimeout, times, flag.ordinal() != 0));
        // The nanoTime difference divided by 1e6 gives milliseconds and covers the whole native
        // call.
        double spent = (System.nanoTime() - start) / 1e6;
        // Clamped to at least 1, so the mean never divides by zero, including when times is 0 or
        // negative.
        int count = Math.max(times, 1);
        // For example, 10 connections in 500 ms give 50 ms each and 20 per second; zero elapsed
        // time gives a speed of 0. Both figures are set even when the call fails.
        return result.setSpendTimes(spent / count).setSpeed(spent > 0 ? count * 1000.0 / spent : 0);
    }
}
