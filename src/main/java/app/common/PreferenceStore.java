/*
 * Caches parsed API results by key at two levels. Every saved value goes into a memory map, and a
 * Serializable value is also written to its own file under the app cache directory, named by the
 * MD5 of the key. Reads check memory first and then the file, so after a restart the file refills
 * memory. Save times are kept in memory. When a key has no save time in memory, the file's
 * modification time is used instead, and that time decides expiry.
 */
package app.common;

import cn.melrenia.qjm.AppContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.xutils.common.util.LogUtil;
import org.xutils.common.util.MD5;

/**
 * 接口数据缓存：按key保存解析后的结果，内存中一份，缓存目录下序列化一份，重启后仍可读取。
 */
public class PreferenceStore {
    /**
     * 缓存超过这个时长(毫秒)视为过期
     */
    private static final long CACHE_EXPIRE_TIME = 30 * 60 * 1000L;

    private static PreferenceStore instance;

    private final Map<String, Object> memory = new ConcurrentHashMap<>();
    private final Map<String, Long> savedTimes = new ConcurrentHashMap<>();

    /**
     * Lazily created singleton; synchronized so two threads cannot each create an instance.
     */
    public static synchronized PreferenceStore getInstance() {
        if (instance == null) {
            instance = new PreferenceStore();
        }
        return instance;
    }

    /**
     * Hashing the key gives a file name with no path characters. The directory is created on
     * demand.
     */
    private File cacheFile(String key) {
        File dir = new File(AppContext.getInstance().getCacheDir(), "response_cache");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, MD5.md5(key));
    }

    public boolean hasCache(String key) {
        // Returns true for a file left from an earlier run even when memory is empty.
        return memory.containsKey(key) || cacheFile(key).exists();
    }

    /**
     * 没有缓存或缓存保存的时间已超过 CACHE_EXPIRE_TIME 时为 true
     */
    public boolean isCacheExpired(String key) {
        Long time = savedTimes.get(key);
        if (time == null) {
            File file = cacheFile(key);
            if (!file.exists()) {
                return true;
            }
            time = file.lastModified();
        }
        // Example: saved at 0 ms and checked at 1,860,000 ms is past the 1,800,000 ms limit, so it
        // is expired. A check at exactly 1,800,000 ms is not yet expired.
        return System.currentTimeMillis() - time > CACHE_EXPIRE_TIME;
    }

    /**
     * 缓存保存的时间(毫秒)，没有缓存时为 0
     */
    public long getCacheTime(String key) {
        Long time = savedTimes.get(key);
        if (time != null) {
            return time;
        }
        File file = cacheFile(key);
        return file.exists() ? file.lastModified() : 0;
    }

    /**
     * 没有缓存或读取失败时返回 null
     */
    public Object loadCache(String key) {
        Object value = memory.get(key);
        if (value != null) {
            return value;
        }
        File file = cacheFile(key);
        if (!file.exists()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            value = in.readObject();
            // The value read from disk goes into memory so later reads skip the file. No save time
            // is recorded, so expiry keeps using the file's modification time.
            memory.put(key, value);
            return value;
        } catch (Exception e) {
            LogUtil.e("读取缓存出错：" + key + "," + e.getMessage());
            // Any read failure, including a stored class that no longer deserializes, is logged
            // and reported as no cache.
            return null;
        }
    }

    public Object get(String key) {
        return loadCache(key);
    }

    /**
     * 写盘失败只记录日志，内存中的缓存仍然有效；没有key(调用方未设置缓存key)时不缓存
     */
    public void saveCache(Object value, String key) {
        if (value == null || key == null) {
            return;
        }
        memory.put(key, value);
        savedTimes.put(key, System.currentTimeMillis());
        // Values that are not Serializable are cached only in memory and do not survive a restart.
        if (!(value instanceof Serializable)) {
            return;
        }
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(cacheFile(key)))) {
            out.writeObject(value);
        } catch (Exception e) {
            LogUtil.e("保存缓存出错：" + key + "," + e.getMessage());
            // A partly written file is removed so a later load does not try to read it.
            cacheFile(key).delete();
        }
    }
}
