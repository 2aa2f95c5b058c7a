/*
 * Declares a Java binding to a native library: every method is native, so each call goes through
 * JNI to a C function and no logic runs in Java. Each method hands back an int directly. Any
 * further output is written by the native side into the ReturnByteArray, ReturnInt or ReturnDouble
 * holder objects the caller passes in. Inputs cross mostly as raw byte arrays, with some Strings,
 * ints, booleans and a few config objects. The class has no fields and no Java bodies, so it keeps
 * no state and enforces no call order; any such rules live in the native code.
 */
package com.zentafen.smf_api;

import com.zentafen.smf.constant.UserInfo;
import com.zentafen.smf.model.ReturnByteArray;
import com.zentafen.smf.model.ReturnDouble;
import com.zentafen.smf.model.ReturnInt;
import com.zentafen.smf.model.config.user.UserConfig;

/**
 * Final, so it cannot be subclassed, and it has no fields, so one instance can serve every call.
 * The methods are instance methods, so native code receives the calling object as its second
 * argument, and callers must create an instance even though nothing is stored on it. Calling any
 * method before a library exporting its symbol has been loaded throws UnsatisfiedLinkError at that
 * call. No method name here is overloaded, so the JVM looks each one up by its short JNI name,
 * with no signature suffix.
 */
public final class SmfApiJavah {
    /**
     * The exported symbol is built from package, class and method name, with each underscore
     * escaped as _1. For example, this method binds to
     * Java_com_zentafen_smf_1api_SmfApiJavah_SMF_1InitializeEx. Renaming the package, the class or
     * any method therefore breaks the binding, and the failure shows up only at the first call.
     * Adding a second method with an existing name would force the native side to export long
     * names carrying a signature suffix.
     */
    public native int SMF_InitializeEx(byte[] arg0, byte[] arg1, byte[] arg2, byte[] arg3, ReturnByteArray arg4);

    /**
     * Output comes back through the holder rather than the return value, because a Java native
     * method has only one return slot. Here that slot is used for the int, so arg2 must be a live
     * object for the native code to fill. The byte[] arguments carry no charset; the caller
     * decides how any text is encoded before passing it.
     */
    public native int SMF_Initialize(byte[] arg0, byte[] arg1, ReturnByteArray arg2);

    public native int SMF_InitializeOffline_Ex(byte[] arg0, byte[] arg1, byte[] arg2, byte[] arg3, ReturnByteArray arg4);

    public native int SMF_InitializeOffline(byte[] arg0, byte[] arg1, ReturnByteArray arg2);

    public native int SMF_InitializeTidUid(byte[] arg0, byte[] arg1, byte[] arg2, byte[] arg3, byte[] arg4, ReturnByteArray arg5);

    public native int SMF_LocalEnvInit(byte[] arg0, byte[] arg1, byte[] arg2, byte[] arg3, byte[] arg4, ReturnByteArray arg5);

    /**
     * Both an int and a holder are passed, so the caller supplies a number and reads back bytes.
     * How those bytes decode into text is not fixed on the Java side.
     */
    public native int SMF_ErrString(byte[] arg0, int arg1, ReturnByteArray arg2);

    public native int SMF_GetLastDetailError(byte[] arg0, int arg1, ReturnByteArray arg2);

    public native int SMF_Uninitialize(byte[] arg0);

    public native int SMF_ResetAll(byte[] arg0);

    /**
     * The only call besides smf_test with no arguments at all, so its native function receives
     * just the JNI environment and the instance.
     */
    public native int SMF_ResetAllData();

    /**
     * Takes a plain Object, so the compiler checks nothing about arg2. The native code has to
     * inspect its runtime type, and passing a type it does not expect is not caught in Java.
     */
    public native int SMF_SetOption(byte[] arg0, int arg1, Object arg2);

    /**
     * A Java boolean reaches the native side as a jboolean, one byte holding 0 or 1. An int is
     * always a 32-bit jint, whatever size C's int has on the platform.
     */
    public native int SMF_GenCertReq(byte[] arg0, byte[] arg1, boolean arg2, byte[] arg3, byte[] arg4, ReturnByteArray arg5);

    public native int SMF_CertEnroll(byte[] arg0, byte[] arg1);

    public native int SMF_CertEnrollOffline(byte[] arg0, byte[] arg1, byte[] arg2, ReturnByteArray arg3);

    public native int SMF_CertInstall(byte[] arg0);

    public native int SMF_CertRecover(byte[] arg0, byte[] arg1, byte[] arg2, byte[] arg3);

    public native int SMF_CertDelay(byte[] arg0);

    public native int SMF_CertUpdate(byte[] arg0);

    public native int SMF_CertUpdateOffline(byte[] arg0, ReturnByteArray arg1);

    public native int SMF_CertInstallOffline(byte[] arg0, byte[] arg1);

    public native int SMF_EncCertInstallOffline(byte[] arg0, byte[] arg1, byte[] arg2);

    public native int SMF_ImportPfx(byte[] arg0, boolean arg1, byte[] arg2, byte[] arg3);

    public native int SMF_ExportCertificate(byte[] arg0, int arg1, ReturnByteArray arg2);

    public native int SMF_CertRevoke(byte[] arg0);

    public native int SMF_CertDelayOffline(byte[] arg0, ReturnByteArray arg1);

    public native int SMF_CertRenew(byte[] arg0);

    public native int SMF_CertRenewOffline(byte[] arg0, ReturnByteArray arg1);

    public native int SMF_CertRevokeOffline(byte[] arg0);

    /**
     * ReturnInt gives a second int result, written by the native code, alongside the int this
     * method returns.
     */
    public native int SMF_CertState(byte[] arg0, int arg1, ReturnInt arg2);

    public native int SMF_VerifyCert(int arg0, byte[] arg1, byte[] arg2, int arg3, int arg4);

    public native int SMF_ExportPublicKey(byte[] arg0, boolean arg1, int arg2, ReturnByteArray arg3);

    public native int SMF_GetCid(byte[] arg0, ReturnByteArray arg1);

    public native int SMF_GetCertInfo(byte[] arg0, int arg1, byte[] arg2, ReturnByteArray arg3);

    public native int SMF_GetCertInfoByOid(byte[] arg0, int arg1, byte[] arg2, ReturnByteArray arg3);

    public native int SMF_GetCertExpired(byte[] arg0, ReturnInt arg1);

    public native int SMF_GenSessionKey(int arg0, int arg1, ReturnByteArray arg2);

    public native int SMF_EncryptDataBySessionKey(byte[] arg0, byte[] arg1, String arg2, byte[] arg3, ReturnByteArray arg4);

    public native int SMF_DecryptDataBySessionKey(byte[] arg0, byte[] arg1, byte[] arg2, ReturnByteArray arg3);

    public native int SMF_PrivateKeyConvert(int arg0, byte[] arg1, byte[] arg2, ReturnByteArray arg3);

    public native int SMF_SignData(byte[] arg0, byte[] arg1, ReturnByteArray arg2);

    public native int SMF_SignData_ex(byte[] arg0, byte[] arg1, ReturnByteArray arg2);

    public native int SMF_SignData_Ext(byte[] arg0, byte[] arg1, int arg2, int arg3, ReturnByteArray arg4);

    public native int SMF_VerifyData(byte[] arg0, byte[] arg1, int arg2, byte[] arg3, byte[] arg4);

    /**
     * Mixes String and byte[] inputs. A String is handed over as a jstring and converted by the
     * native side, while byte arrays pass through with no conversion.
     */
    public native int SMF_VerifyData_ex(byte[] arg0, String arg1, int arg2, int arg3, String arg4, String arg5);

    /**
     * A byte[][] arrives as a jobjectArray whose elements are byte arrays. Because arg2 is passed
     * separately, the native code may rely on it rather than on the array's own length, so the two
     * should agree.
     */
    public native int SMF_EncryptMessage(byte[] arg0, byte[][] arg1, int arg2, byte[] arg3, ReturnByteArray arg4);

    public native int SMF_EncryptMessageEx(byte[] arg0, String arg1, String arg2, String arg3, int arg4, String arg5, ReturnByteArray arg6);

    public native int SMF_DecryptMessageAndVerify(byte[] arg0, byte[] arg1, ReturnByteArray arg2);

    public native int SMF_SignMessage(byte[] arg0, byte[] arg1, ReturnByteArray arg2);

    public native int SMF_EncryptMessageAndSign(byte[] arg0, byte[][] arg1, int arg2, byte[] arg3, ReturnByteArray arg4);

    public native int SMF_ParseSignedMessage(String arg0, int arg1, int arg2, ReturnByteArray arg3);

    public native int SMF_VerifyMessage(byte[] arg0, byte[] arg1);

    public native int SMF_VerifyMessageOnline(byte[] arg0, String arg1, String arg2, String arg3);

    public native int SMF_VerifyMessage_Ex(byte[] arg0, byte[] arg1, int arg2, ReturnByteArray arg3);

    public native int SMF_GenRandom(int arg0, ReturnByteArray arg1);

    public native int SMF_PublicKeyConvert(int arg0, byte[] arg1, int arg2, ReturnByteArray arg3);

    public native int SMF_SSLNew(byte[] arg0, ReturnByteArray arg1);

    public native int SMF_SSLNew_Ex(byte[] arg0, int arg1, ReturnByteArray arg2);

    public native int SMF_SSLFree(byte[] arg0);

    public native int SMF_SSLSetSocket(byte[] arg0, int arg1);

    public native int SMF_SSLGetSoket(byte[] arg0, ReturnInt arg1);

    public native int SMF_SSLSend(byte[] arg0, byte[] arg1);

    public native int SMF_SSLSendEx(byte[] arg0, byte[] arg1, ReturnInt arg2);

    public native int SMF_SSLRecv(byte[] arg0, ReturnByteArray arg1);

    public native int SMF_SSLPending(byte[] arg0);

    public native int SMF_SSLConnect(byte[] arg0, byte[] arg1, int arg2, int arg3);

    public native int SMF_SSLConnectSynSocket(byte[] arg0, int arg1);

    public native int SMF_SSLConnectAsynSocket(byte[] arg0, int arg1);

    public native int SMF_SSLGetClientAddress(byte[] arg0, ReturnByteArray arg1);

    public native int SMF_SSLClearSession(byte[] arg0);

    public native int SMF_SSLShutdown(byte[] arg0);

    public native int SMF_DecryptMessage(byte[] arg0, byte[] arg1, ReturnByteArray arg2);

    public native int SMF_DecryptMessageEx(byte[] arg0, String arg1, String arg2, ReturnByteArray arg3, ReturnByteArray arg4);

    public native int SMF_EnCryptDataByPubKey(int arg0, String arg1, String arg2, int arg3, ReturnByteArray arg4);

    public native int SMF_DeCryptDataByPriKey(String arg0, boolean arg1, String arg2, int arg3, ReturnByteArray arg4);

    public native int SMF_EccDeCryptData(byte[] arg0, String arg1, int arg2, ReturnByteArray arg3);

    public native int SMF_EncAppData(int arg0, byte[] arg1, boolean arg2, ReturnByteArray arg3, ReturnInt arg4);

    public native int SMF_SSLConnectTest(String arg0, int arg1, int arg2, int arg3, boolean arg4);

    /**
     * The only methods using ReturnDouble; two holders are passed because two floating-point
     * results come back besides the int.
     */
    public native int SMF_SSLSpeedTest(String arg0, int arg1, int arg2, int arg3, int arg4, ReturnDouble arg5,
                                       ReturnDouble arg6);

    /**
     * Takes a nested type from UserInfo. The native code reads or writes its members through JNI,
     * so changing that class's field names or types can break this call even though this file
     * still compiles.
     */
    public native int SMF_GetInfo(byte[] arg0, int arg1, UserInfo.CommonValue arg2);

    public native int SMF_SetProxyParam(int arg0, byte[] arg1);

    public native int SMF_GetSdkVersion(ReturnByteArray arg0);

    public native int SMF_InitUserPolicy(byte[] arg0);

    /**
     * Passes a whole UserConfig object. As with any object argument, the native side reaches into
     * its fields by name, so that class's layout is part of this contract.
     */
    public native int SMF_ConfigInit(UserConfig arg0);

    public native int SMF_Mac(byte[] arg0, int arg1, byte[] arg2, byte[] arg3, ReturnByteArray arg4);

    public native int SMF_PinReset(byte[] arg0, byte[] arg1);

    public native int SMF_PinResetOffline(byte[] arg0, byte[] arg1, byte[] arg2);

    public native int SMF_VerifyPin(byte[] arg0, byte[] arg1, ReturnInt arg2);

    public native int SMF_ChangePin(byte[] arg0, byte[] arg1, byte[] arg2, ReturnInt arg3);

    /**
     * Two separate output holders are filled by one call. Each needs its own instance; passing the
     * same ReturnByteArray twice would let the second write replace the first.
     */
    public native int SMF_GenKeyPair(int arg0, int arg1, byte[] arg2, byte[] arg3, ReturnByteArray arg4, ReturnByteArray arg5);

    public native int SMF_RegisterUser(String arg0, String arg1, String arg2, String arg3, String arg4);

    public native int SMF_InitAuth(byte[] arg0, int arg1, byte[] arg2, ReturnByteArray arg3);

    public native int SMF_InitAuth_Ex(byte[] arg0, int arg1, byte[] arg2, byte[] arg3, byte[] arg4, byte[] arg5,
                                      ReturnByteArray arg6);

    public native int SMF_DoAuth(byte[] arg0, byte[] arg1, byte[] arg2, byte[] arg3);

    public native int SMF_SignDataByPriKey(byte[] arg0, boolean arg1, byte[] arg2, int arg3, ReturnByteArray arg4);

    public native int SMF_SignMessage_Ext(byte[] arg0, byte[] arg1, int arg2, int arg3, ReturnByteArray arg4);

    public native int SMF_VerifyMessage_Ext(byte[] arg0, byte[] arg1, byte[] arg2, byte[] arg3);

    public native int SMF_GetExtraAuthData(byte[] arg0, ReturnByteArray arg1);

    public native int SMF_ClearAuthToken(byte[] arg0);

    public native int SMF_Digest(byte[] arg0, int arg1, byte[] arg2, ReturnByteArray arg3);

    public native int SMF_DigestInit(byte[] arg0, int arg1, ReturnByteArray arg2);

    public native int SMF_DigestUpdate(byte[] arg0, byte[] arg1);

    public native int SMF_DigestFinal(byte[] arg0, ReturnByteArray arg1);

    public native int SMF_DoAuthEx(byte[] arg0, byte[] arg1, byte[] arg2, byte[] arg3, boolean arg4);

    public native int SMF_CertFastAuthPre(byte[] arg0, int arg1, byte[] arg2, byte[] arg3, byte[] arg4, byte[] arg5,
                                          ReturnByteArray arg6);

    public native int SMF_CertFastMgr(byte[] arg0, int arg1, int arg2, byte[] arg3, byte[] arg4, byte[] arg5, byte[] arg6);

    public native int SMF_DeryptSessionKey(byte[] arg0, String arg1, int arg2, int arg3, ReturnByteArray arg4);

    public native int SMF_EncSessionkeyAndSign(byte[] arg0, String arg1, String arg2, int arg3, ReturnByteArray arg4);

    public native int SMF_DecSessionkeyAndVerify(byte[] arg0, String arg1, String arg2, int arg3, int arg4, ReturnByteArray arg5);

    /**
     * Combines a ReturnInt and a ReturnByteArray, so a single call can produce a number and bytes
     * together.
     */
    public native int SMF_OffInitByFindCert(byte[] arg0, int arg1, byte[] arg2, ReturnInt arg3, ReturnByteArray arg4);

    public native int SMF_CertAliasUpdate(byte[] arg0, String arg1, String arg2);

    public native int SMF_CertRevokeByCid(byte[] arg0, byte[] arg1);

    public native int SMF_CertRevokeByCids(byte[] arg0, String arg1, ReturnByteArray arg2);

    public native int SMF_CertQueryAllLocal(byte[] arg0, byte[] arg1, ReturnByteArray arg2);

    public native int SMF_CertQueryAllEndpoint(byte[] arg0, ReturnByteArray arg1);

    public native int SMF_Cipher2GenKey(byte[] arg0, byte[] arg1);

    /**
     * Two ints in and two byte-array holders out; the return value is a separate int from both
     * outputs.
     */
    public native int SMF_Cipher2GetHeft(int arg0, int arg1, ReturnByteArray arg2, ReturnByteArray arg3);

    public native int SMF_Cipher2Init(byte[] arg0, String arg1, byte[] arg2, int arg3);

    public native int SMF_CipherUpdateExt(byte[] arg0, byte[] arg1, byte[] arg2, ReturnByteArray arg3);

    public native int SMF_CipherFinalExtEnc(byte[] arg0, ReturnByteArray arg1, ReturnByteArray arg2);

    public native int SMF_CipherFinalExtDec(byte[] arg0, byte[] arg1, ReturnByteArray arg2);

    /**
     * The int comes last here but second in several neighbouring methods. Since all arguments are
     * positional and none are named, the order must match exactly what the native code reads.
     */
    public native int SMF_Cipher2(byte[] arg0, String arg1, byte[] arg2, byte[] arg3, ReturnByteArray arg4, int arg5);

    public native int SMF_CipherUpdate(byte[] arg0, byte[] arg1, ReturnByteArray arg2);

    public native int SMF_CipherFinal(byte[] arg0, ReturnByteArray arg1);

    public native int SMF_CipherByKeyID(byte[] arg0, int arg1, String arg2, String arg3, byte[] arg4, byte[] arg5,
                                        ReturnByteArray arg6);

    public native int SMF_CipherInit(byte[] arg0, byte[] arg1, byte[] arg2, byte[] arg3, int arg4, ReturnByteArray arg5);

    public native int SMF_CipherFree(byte[] arg0);

    /**
     * Has seven parameters. Any change to their count or types in Java compiles cleanly, but it
     * desynchronises the call from the C function and fails or misreads only at run time.
     */
    public native int SMF_Cipher(byte[] arg0, byte[] arg1, byte[] arg2, byte[] arg3, byte[] arg4, ReturnByteArray arg5,
                                 int arg6);

    /**
     * Lowercase names follow the same mangling rule, so this binds to
     * Java_com_zentafen_smf_1api_SmfApiJavah_smf_1test.
     */
    public native int smf_test();

    /**
     * Starts the lowercase http group, whose symbols escape every underscore, for example
     * smf_1http_1init.
     */
    public native int smf_http_init(byte[] arg0, byte[] arg1, int arg2, int arg3, int arg4, ReturnByteArray arg5);

    public native int smf_http_init_ex(byte[] arg0, int arg1, int arg2, int arg3, ReturnByteArray arg4);

    public native int smf_http_uninit(byte[] arg0);

    public native int smf_http_set_url(byte[] arg0, byte[] arg1, int arg2);

    public native int smf_http_set_version(byte[] arg0, int arg1, int arg2);

    public native int smf_http_add_header(byte[] arg0, byte[] arg1, byte[] arg2);

    public native int smf_http_clear_header(byte[] arg0);

    public native int smf_http_get_header_value(byte[] arg0, byte[] arg1, ReturnByteArray arg2);

    public native int smf_http_send_request(byte[] arg0, byte[] arg1);

    /**
     * Unlike most receive-style calls above, this one takes an extra int beside the output holder.
     */
    public native int smf_http_recv_response(byte[] arg0, ReturnByteArray arg1, int arg2);

    public native int smf_http_close(byte[] arg0);

    /**
     * The last method, and one of the few that returns through three holders at once: two byte
     * arrays and an int, in addition to its own int.
     */
    public native int smf_http_parse_data(byte[] arg0, byte[] arg1, ReturnByteArray arg2, ReturnByteArray arg3,
                                          ReturnInt arg4);

}
