/*
 * Static helpers that turn certificate material into Java security objects. PKCS#12 files are
 * loaded into a KeyStore, and the first alias yields the certificate, public key or private key.
 * Base64 or PEM text is parsed as X.509 certificates, and a Base64 X.509-encoded key becomes an EC
 * public key. Distinguished names are flattened into maps keyed by upper-case attribute names, so
 * two DNs can be compared regardless of attribute order. The PKCS#12 getters all go through
 * getKeyStoreByPfx and share its null-on-empty-input rule. Most failures are caught, printed and
 * turned into a null return rather than thrown.
 */
package com.zentafen.common.utils;

import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;

public class CertUtils {
    private final static String TAG = "CertUtils";

    /**
     * 比较证书dn项主键是否相同。
     *
     * @param dn1 一个dn。
     * @param dn2 另一个dn。
     * @return 比较结果。
     */
    public static boolean compareCertDN(String dn1, String dn2) {
        // Empty or null input on either side never matches, even when both sides are empty.
        if (TextUtils.isEmpty(dn1) || TextUtils.isEmpty(dn2)) {
            return false;
        }
        boolean result = false;
        Map<String, String> map1 = parseDNToMap(dn1);
        Map<String, String> map2 = parseDNToMap(dn2);
        if (map1 == null || map2 == null) {
            return false;
        }
        // Equal sizes, plus the loop below finding every key of map1 in map2 with an equal value,
        // mean the key sets are identical, so no reverse pass is needed. Example: "CN=a,O=b" and
        // "O=b,CN=a" both give {CN=a, O=b} and compare true, while "CN=a" against "CN=a,O=b" fails
        // here on size.
        if (map1.size() != map2.size()) {
            return false;
        }
        for (String key : map1.keySet()) {
            String value1 = map1.get(key);
            String value2 = map2.get(key);
            // Values from parseDNToMap are never null, so a key missing from map2 yields null and
            // fails this comparison.
            result = Objects.equals(value1, value2);
            if (!result) {
                return false;
            }
        }

        // result only becomes true inside the loop, so two DNs that each parse to an empty map
        // return false.
        return result;
    }

    /**
     * 生成ECC公钥。
     *
     * @param key base64方式编码的字符串。
     * @return 公钥
     */
    public static PublicKey genEccPublicKey(String key) {
        // Base64.decode sits outside the try, so malformed Base64 throws IllegalArgumentException
        // to the caller. The decoded bytes must be a DER SubjectPublicKeyInfo structure.
        X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(Base64.decode(key, Base64.DEFAULT));
        try {
            KeyFactory kf = KeyFactory.getInstance("EC");
            // A spec that is malformed or not an EC key lands in the catch, and the method returns
            // null.
            return kf.generatePublic(x509EncodedKeySpec);
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取第一个生效证书别名。
     * @param keyStore keyStore。
     * @return 第一个别名，没有时返回null。
     */
    public static String getAliasByKeystore(KeyStore keyStore) {
        String alias = null;
        if (keyStore == null) {
            return null;
        }
        try {
            // Takes the first alias in the order the KeyStore enumerates them, whatever entry type
            // it names; an empty keystore leaves alias null.
            Enumeration<String> enumers = keyStore.aliases();
            if (enumers.hasMoreElements()) {
                alias = enumers.nextElement();
            }
        } catch (KeyStoreException e) {
            // 未初始化的keyStore按无别名处理
        }
        return alias;
    }

    /**
     * 从pfx(pkcs12)证书中获取到证书。
     *
     * @param pfxPath pfx(pkcs12)证书的存储路径。
     * @param password pfx(pkcs12)证书口令。
     * @return pfx(pkcs12)证书中的证书。
     */
    public static Certificate getCertificateByPfx(String pfxPath, String password) {
        try {
            KeyStore keyStore = getKeyStoreByPfx(pfxPath, password);
            if (keyStore == null) {
                return null;
            }
            // An empty keystore leaves alias null; any exception from getCertificate with it is
            // caught below and also yields null.
            String alias = null;
            Enumeration<String> enumeration = keyStore.aliases();
            if (enumeration.hasMoreElements()) {
                alias = enumeration.nextElement();
            }
            // 获取证书
            return keyStore.getCertificate(alias);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取指定的pfx文件和口令的keyStore。
     *
     * @param pfxPath pfx证书的存储路径。
     * @param password pfx的口令字符串。
     * @return keyStore。
     */
    public static KeyStore getKeyStoreByPfx(String pfxPath, String password) {
        // Both a path and a password are required, so a keystore with an empty password cannot be
        // opened through this method.
        if (TextUtils.isEmpty(pfxPath) || TextUtils.isEmpty(password)) {
            return null;
        }

        KeyStore keyStore;
        char[] passwd = null;
        if (!TextUtils.isEmpty(password)) {
            passwd = password.toCharArray();
        }

        try {
            FileInputStream fis = new FileInputStream(pfxPath);
            keyStore = KeyStore.getInstance("PKCS12");
            // load both reads the PKCS#12 data and checks it with the password. A wrong password
            // or a file that is not PKCS#12 surfaces as IOException, and the method returns null.
            keyStore.load(fis, passwd);// 设置密钥库密码
            fis.close();
        } catch (CertificateException | KeyStoreException | IOException
            | NoSuchAlgorithmException e) {
            return null;
        }
        return keyStore;
    }

    /**
     * 获取pkcs12文件中对应的私钥。
     *
     * @param pfxPath pfx证书的存储路径。
     * @param password pfx的口令字符串。
     * @return 私钥。
     */
    public static PrivateKey getPrivateKeyByPfx(String pfxPath, String password) {
        PrivateKey privateKey;

        try {
            KeyStore keyStore = getKeyStoreByPfx(pfxPath, password);
            if (keyStore == null) {
                return null;
            }
            String alias = null;
            Enumeration<String> enumeration = keyStore.aliases();
            if (enumeration.hasMoreElements()) {
                alias = enumeration.nextElement();
            }
            // password is non-empty here because getKeyStoreByPfx returns null otherwise. The
            // keystore password is reused as the key password, so this only succeeds when the key
            // entry shares it. getKey returns null when the alias holds no key, and a secret-key
            // entry fails the PrivateKey cast and is caught.
            privateKey = (PrivateKey) keyStore.getKey(alias, password.toCharArray());

            // 别名下没有证书时抛出异常，返回null
            keyStore.getCertificate(alias).getPublicKey();

            return privateKey;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 读取pfx(pkcs12)证书，获取其保存的公钥。
     *
     * @param pfxPath pfx证书文件路径。
     * @param password pfx证书口令。
     * @return 公钥。
     */
    public static PublicKey getPublicKeyByPfx(String pfxPath, String password) {
        PublicKey puk = null;
        // The key comes from the certificate under the first alias, so any failure in
        // getCertificateByPfx gives null here.
        Certificate cert = getCertificateByPfx(pfxPath, password);
        if (cert != null) {
            puk = cert.getPublicKey();
        }
        return puk;
    }

    /**
     * 判断证书是否是签名证书。
     *
     * @param cert 加载获取到的x.509证书。
     * @return 判断结果。
     */
    public static boolean isSignCert(X509Certificate cert) {
        // A null cert throws NullPointerException; the read methods below return null on failure,
        // so callers check their result first.
        boolean[] keyUsage = cert.getKeyUsage();
        // Index 0 of the key usage array is the digitalSignature bit; a certificate without the
        // key usage extension has no such bit set.
        return keyUsage != null && keyUsage[0];
    }

    /**
     * 将证书dn解析成map。
     *
     * @param dn 证书dn字符串。
     **/
    public static Map<String, String> parseDNToMap(String dn) {
        if (TextUtils.isEmpty(dn)) {
            return null;
        }
        // Keys are BCStyle display names in upper case, e.g. "CN=x,O=y" becomes {CN=x, O=y}. Only
        // the first attribute of a multi-valued RDN is kept. For a repeated type such as two OU
        // entries, put overwrites, so the value later in getRDNs() order wins.
        Map<String, String> formatMap = new HashMap<>();
        // X500Name parses with BouncyCastle's default style; a string it cannot parse throws an
        // unchecked exception that is not caught here.
        X500Name xName = new X500Name(dn); //DN串
        RDN[] rdns = xName.getRDNs();

        for (RDN rdn : rdns) {
            AttributeTypeAndValue typeAndValue = rdn.getFirst();
            ASN1ObjectIdentifier oid = typeAndValue.getType();
            String key = BCStyle.INSTANCE.oidToDisplayName(oid).toUpperCase();
            String value = typeAndValue.getValue().toString();
            formatMap.put(key, value);
        }
        return formatMap;
    }

    /**
     * 从Base64字符串中解析证书。
     *
     * @param base64Cert 包含证书内容的Base64字符串（不带证书头）。
     * @return 解析的证书对象。
     */
    public static X509Certificate readBase64Cert(String base64Cert) {
        X509Certificate cert = null;
        try {
            // Input must be bare Base64 of DER bytes without BEGIN/END lines. PEM header lines or
            // other non-Base64 characters make decode throw IllegalArgumentException, which the
            // catch does not cover.
            byte[] certBytes = Base64.decode(base64Cert, Base64.DEFAULT);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            InputStream fis = new ByteArrayInputStream(certBytes);
            // Parse errors are caught and leave cert null.
            cert = (X509Certificate) cf.generateCertificate(fis);
            fis.close();
        } catch (CertificateException | IOException e) {
            e.printStackTrace();
        }
        return cert;
    }

    /**
     * 从证书文件中解析证书。
     *
     * @param filePath 证书文件路径。
     * @return 解析的证书对象。
     */
    public static X509Certificate readCertFile(String filePath) {
        X509Certificate cert = null;
        try (FileReader fileReader = new FileReader(filePath);
             PemReader pemReader = new PemReader(fileReader);) {
            // Only the first PEM block is read, and its type label is not checked, so any block's
            // content goes to the X.509 parser; a file with no block returns null.
            PemObject pemObj = pemReader.readPemObject();
            if (pemObj == null) {
                return null;
            }
            byte[] certBytes = pemObj.getContent();
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            InputStream fis = new ByteArrayInputStream(certBytes);
            cert = (X509Certificate) cf.generateCertificate(fis);
            fis.close();

            System.out.println(cert);
        } catch (IOException | CertificateException e) {
            e.printStackTrace();
        }
        // I/O and parse failures are printed and give null; try-with-resources closes both readers
        // either way.
        return cert;
    }

    /**
     * 从含有Base64格式的证书字符串中解析证书。
     *
     * @param str 证书字符串。
     * @return 解析的证书对象。
     */
    public static X509Certificate readCertString(String str) {
        X509Certificate cert = null;
        // Same flow as readCertFile, but over an in-memory string, which must hold a full PEM
        // block with BEGIN/END lines, unlike readBase64Cert.
        try (StringReader traceCertReader = new StringReader(str);
            PemReader pemReader = new PemReader(traceCertReader);) {
            PemObject pemObj = pemReader.readPemObject();
            if (pemObj == null) {
                return null;
            }
            byte[] certBytes = pemObj.getContent();
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            InputStream fis = new ByteArrayInputStream(certBytes);
            cert = (X509Certificate) cf.generateCertificate(fis);
            fis.close();

            System.out.println(cert);
        } catch (IOException | CertificateException e) {
            e.printStackTrace();
        }
        return cert;
    }
}
