/*
 * Runs FIDO registration, authentication and deregistration against the injected device manager.
 * register builds a fresh KeyProcessor every time and keeps nothing. authenticate stores an
 * AuthenticationProcessor in the shared processor field. deregister reads the AAID and key ID from
 * whatever processor that field holds. The key pair and signature are set before process is
 * called.
 */
package fido.signing;

import com.zentafen.IDeviceMgr;
import com.zentafen.fido.bean.DeRegRequestBean;
import com.zentafen.fido.bean.RequestResultBean;
import com.zentafen.fido.bean.ResponseParamBean;

import java.io.IOException;
import java.security.KeyPair;
import java.security.Signature;

import velranix.AuthenticationProcessor;
import velranix.KeyProcessor;
import velranix.RegistrationProcessor;

/**
 * Fido 认证通用操作类
 */

public class FidoRegistrationProcessor {

    /**
     * Shared by authenticate and deregister, and null until one of them runs.
     */
    public RegistrationProcessor processor;

    public final IDeviceMgr deviceMgr;

    /**
     * 构造方法，注入设备管理(接口回调)
     */
    public FidoRegistrationProcessor(IDeviceMgr deviceMgr) {
        this.deviceMgr = deviceMgr;
    }

    /**
     * 注册
     */
    public ResponseParamBean register(RequestResultBean requestBeanResult, KeyPair keyPair, Signature signature) throws IOException {

        RegistrationProcessor registrationProcessor = new KeyProcessor("", deviceMgr);
        registrationProcessor.setKeyPair(keyPair);
        registrationProcessor.setSignature(signature);
        return registrationProcessor.process(requestBeanResult);

    }

    /**
     * 认证
     */
    public ResponseParamBean authenticate(RequestResultBean requestBeanResult, KeyPair keyPair, Signature signature) throws IOException {

        // Replaced only when the field holds something else or null, so later calls reuse the same
        // AuthenticationProcessor.
        if (!(processor instanceof AuthenticationProcessor)) {
            processor = new AuthenticationProcessor("", deviceMgr);
        }
        processor.setKeyPair(keyPair);
        processor.setSignature(signature);
        return processor.process(requestBeanResult);
    }

    /**
     * 注销
     */
    public DeRegRequestBean deregister(RequestResultBean requestBeanResult, KeyPair keyPair) {

        // A KeyProcessor is made only when nothing is stored; after authenticate, the stored
        // AuthenticationProcessor is used.
        if (processor == null) {
            processor = new KeyProcessor("", deviceMgr);
        }
        processor.setKeyPair(keyPair);
        // Both byte arrays become strings with the platform default charset.
        String strAaid = new String(processor.getAaid());
        String strKeyID = new String(processor.getKeyId());

        DeRegRequestBean resultBean = new DeRegRequestBean();
        resultBean.setHeader(requestBeanResult.getHeader());
        DeRegRequestBean.AuthenticatorsBean authenticatorsBean = new DeRegRequestBean.AuthenticatorsBean();
        authenticatorsBean.setAaid(strAaid);
        authenticatorsBean.setKeyId(strKeyID);
        resultBean.setAuthenticator(authenticatorsBean);

        return resultBean;
    }


}
