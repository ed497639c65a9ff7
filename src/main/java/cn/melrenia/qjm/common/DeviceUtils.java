/*
 * Supplies the app's push identifier and computes hex digests of files. The identifier is the one
 * saved in AppContext, or else a fresh random UUID. computeFileDigest maps the enum to the
 * standard MessageDigest name, streams the file through the digest and returns null on any setup
 * or read error.
 */
package cn.melrenia.qjm.common;

import androidx.annotation.Nullable;

import cn.melrenia.qjm.AppContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import org.xutils.common.util.LogUtil;

public class DeviceUtils {

    /**
     * 生成一个PushId.
     * @return
     */
    public static String getOrCreatePushId() {
        // A non-blank saved ID wins. Otherwise a random UUID is returned and nothing here stores
        // it, so callers without a saved ID get a new value on every call.
        final String savedPushId = AppContext.getInstance().getPushId();
        if (!StringDateUtils.isBlankOrNull(savedPushId)) {
            LogUtil.e("read from saved pushid:" + savedPushId);
            return savedPushId;
        }
        final String uuid = generateUuid();
        if (!StringDateUtils.isBlankOrNull(uuid)) {
            return uuid;
        }
        return generateUuid();
    }

    public static String generateUuid() {
        UUID uuid = UUID.randomUUID();
        return uuid.toString();
    }

    public enum HashAlgorithm {
        MD5,
        SHA1,
        SHA256
    }

    /**
     * 获取一个文件的Digest.
     * @param inFile
     * @return 文件的Digest 字符串.
     */
    @Nullable
    public static String computeFileDigest(File inFile, HashAlgorithm algorithm) {
        String algoName = "";
        // algorithm must be non-null, because switching on a null enum throws
        // NullPointerException.
        switch (algorithm) {
            case MD5:
                algoName = "MD5";
                break;
            case SHA1:
                algoName="SHA-1";
                break;
            case SHA256:
                algoName="SHA-256";
                break;
        }
        if (StringDateUtils.isBlankOrNull(algoName)) {
            return null;
        }
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance(algoName);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
        InputStream fis = null;
        try {
            fis = new FileInputStream(inFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        // Reading in 8 KB chunks keeps memory use flat whatever the file size.
        byte[] buffer = new byte[8192];
        int numRead = 0;
        try {
            while ((numRead = fis.read(buffer)) > 0) {
                digest.update(buffer, 0, numRead);
            }
            byte [] md5Bytes = digest.digest();
            // Signum 1 keeps the value non-negative. toString(16) drops leading zeros, so the
            // padding restores the width: an MD5 whose first byte is 0x0a yields 31 hex digits and
            // gets one '0' to reach 32.
            BigInteger bigInt = new BigInteger(1,md5Bytes);
            // 按摘要长度补齐前导0.
            String fcm2 = String.format("%" + md5Bytes.length * 2 + "s", bigInt.toString(16)).replace(' ', '0');
            return fcm2;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // The stream is closed on success and on read failure. A close error is only printed
            // and does not change the returned digest.
            try {
                fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
