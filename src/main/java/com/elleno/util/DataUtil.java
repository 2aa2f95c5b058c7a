/*
 * Static helpers that copy files, directory trees and streams, read files or streams into bytes or
 * UTF-8 text, delete trees, and unpack a zip stream into a directory. Failures are reported by
 * returning false or null and logging through the shared Logger rather than by throwing, and the
 * file-writing helpers create missing parent directories first. The overloads build on each other:
 * String and File forms delegate to the stream or channel forms. unzip writes each entry through
 * copyTo(InputStream, File, false), so the zip stream stays open between entries.
 */
package com.elleno.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DataUtil
{
    /**
     * Charset for every String and byte conversion in this class.
     */
    public static final String DEFAULT_CHARSET = "UTF-8";
    public static final Logger log = new Logger(DataUtil.class);

    /**
     * Chunk size in bytes for the stream copy and read loops.
     */
    public static final int BUFFER_LENGTH = 1024;

    /**
     * 拷贝文件
     * @param src 源文件
     * @param dst 目标文件
     * @return 是否成功
     */
    static public boolean copyTo(File src, File dst)
    {
        boolean ret = false;
        // A missing source returns false before the destination is touched.
        if (!src.exists()) {
            return false;
        }
        FileInputStream fi = null;
        FileOutputStream fo = null;
        FileChannel in = null;
        FileChannel out = null;
        try {
            File par = dst.getParentFile();
            // A dst with no parent path component makes getParentFile() null, and the catch below
            // turns that into a false result.
            if (!par.exists() && !par.mkdirs()) {
                return ret;
            }
            fi = new FileInputStream(src);
            fo = new FileOutputStream(dst);
            in = fi.getChannel(); // 得到对应的文件通道
            out = fo.getChannel(); // 得到对应的文件通道
            // transferTo may move fewer bytes than asked, so it is repeated until the whole file
            // is moved.
            long size = in.size();
            long pos = 0;
            while (pos < size) {
                long n = in.transferTo(pos, size - pos, out); // 连接两个通道，并且从in通道读取，然后写入out通道
                if (n <= 0) break;
                pos += n;
            }
            // Success requires every byte to be moved; if transferTo returns 0 early, e.g. after
            // 4096 of 5000 bytes, the loop stops and false is returned.
            ret = pos == size;
        } catch (Exception ex) {
            log.d("copy error", ex);
        }
        // Closing runs after both success and a caught failure; the early return above happens
        // before anything is opened.
        try {
            if (fi != null) {
                fi.close();
            }
            if (in != null) {
                in.close();
            }
            if (fo != null) {
                fo.close();
            }
            if (out != null) {
                out.close();
            }
        } catch (Exception ex) {
            log.d("close error", ex);
        }
        return ret;
    }
    /**
     * 把数据写入目标文件
     * @param data 数据
     * @param dst 目标文件
     * @param append 是否附加到文件末尾
     * @return 是否成功
     */
    static public boolean copyTo(byte[] data, File dst, boolean append)
    {
        boolean ret = false;
        FileOutputStream os = null;
        try {
            File par = dst.getParentFile();
            if (!par.exists() && !par.mkdirs()) {
                return ret;
            }
            // With append true, bytes go after the existing content; with false, the file is
            // truncated first.
            os = new FileOutputStream(dst, append);
            os.write(data);
            ret = true;
        } catch (Exception ex) {
            log.d("write error", ex);
        }
        try {
            if (os != null) {
                os.close();
            }
        } catch (Exception ex) {
            log.d("close error", ex);
        }
        return ret;
    }

    /**
     * 把数据写入目标文件
     * @param data 字符串
     * @param dst 目标文件
     * @param append 是否附加到文件末尾
     * @return 是否成功
     */
    static public boolean copyTo(String data, File dst, boolean append)
    {
        boolean ret = false;
        try {
            byte[] buf = data.getBytes(DEFAULT_CHARSET);
            // The text is encoded as UTF-8 and written through the byte-array overload, so the
            // parent-directory and append rules are the same.
            ret = copyTo(buf, dst, append);
        } catch (Exception ex) {
            log.d("write error", ex);
        }
        return ret;
    }

    /**
     * 拷贝文件
     * @param src 源文件
     * @param dst 目标文件
     * @return 是否成功
     */
    static public boolean copyTo(String src, String dst)
    {
        return copyTo(new File(src), new File(dst));
    }

    /**
     * 拷贝内容
     * @param is 输入流
     * @param os 输出流
     * @return 是否成功
     */
    static public boolean copyTo(InputStream is, OutputStream os, boolean isClose)
    {
        boolean ret = false;
        int len;
        byte[] buffer = new byte[BUFFER_LENGTH];
        try {
            // The loop ends at the first read that returns 0 or -1.
            while ((len = is.read(buffer)) > 0) {
                os.write(buffer, 0, len);
            }
            ret = true;
        } catch(Exception ex) {
            log.d("copy error", ex);
        }
        // os is always closed and is only when isClose is true; unzip passes false so its zip
        // stream survives for the next entry.
        try {
            if (isClose)
                is.close();
            os.close();
        } catch(Exception ex) {
            log.d("close error", ex);
        }
        return ret;
    }
    static public boolean copyTo(InputStream is, OutputStream os)
    {
        return copyTo(is, os, true);
    }

    /**
     * 拷贝内容
     * @param is 输入流
     * @param dst 目标文件
     * @return 是否成功
     */
    static public boolean copyTo(InputStream is, File dst, boolean isClose)
    {
        boolean ret = false;
        try {
            File par = dst.getParentFile();
            if (!par.exists() && !par.mkdirs()) {
                return false;
            }
            // The FileOutputStream created here is closed by the stream copy, because that
            // overload always closes its output.
            ret = copyTo(is, new FileOutputStream(dst), isClose);
        } catch(Exception ex) {
            log.d("copy error", ex);
        }
        return ret;
    }
    static public boolean copyTo(InputStream is, File dst)
    {
        return copyTo(is, dst, true);
    }

    /**
     * 拷贝文件
     * 当原路径为目录时, 将遍历目录中文件并拷贝至目标路径
     * @param src 源文件或目录
     * @param dst 目标文件或目录
     * @return 是否成功
     */
    static public boolean copyFile(File src, File dst)
    {
        boolean suc = false; // 有错返回false
        if (!src.exists()) {
            return suc;
        }
        if (src.isFile()) {
            suc = copyTo(src, dst);
        } else {
            // A directory cannot be copied onto an existing file.
            if (dst.exists() && dst.isFile()) {
                return suc;
            }
            File[] files = src.listFiles();
            if (files != null && files.length > 0) {
                String par = dst.getAbsolutePath();
                // Each child is copied to the same name under dst, recursing into subdirectories.
                // The first failure ends the loop and is returned, and files copied so far stay in
                // place.
                for (File file : files) {
                    File target = new File(par + File.separator + file.getName());
                    suc = copyFile(file, target);
                    if (!suc) break;
                }
            } else {
                // 空目录
                if (!dst.isDirectory() && !dst.mkdirs())
                    suc = false;
                else
                    suc = true;
            }
        }
        return suc;
    }
    static public boolean copyFile(String src, String dst)
    {
        return copyFile(new File(src), new File(dst));
    }

    /**
     * 读取文件
     * @param src 要读取的文件
     */
    static public byte[] readFrom(File src) {
        byte[] ret = null;
        FileInputStream is = null;
        ByteArrayOutputStream os = null;
        try {
            // A missing path or a directory gives null, as does any read error.
            if (src.exists() && src.isFile()) {
                is = new FileInputStream(src);
                os = new ByteArrayOutputStream();
                int len;
                byte[] buffer = new byte[BUFFER_LENGTH];
                while ((len=is.read(buffer)) > 0) {
                    os.write(buffer, 0, len);
                }
                ret = os.toByteArray();
            }
        } catch (Exception ex) {
            ret = null;
            log.d("read error", ex);
        }
        try {
            if (is != null) {
                is.close();
            }
            if (os != null) {
                os.close();
            }
        } catch(Exception ex) {
            log.d("close error", ex);
        }
        return ret;
    }
    static public byte[] readFrom(String src) {
        return readFrom(new File(src));
    }

    /**
     * 读取流
     * @param is 要读取的流
     */
    static public byte[] readFrom(InputStream is) {
        byte[] ret = null;
        ByteArrayOutputStream os = null;
        try {
            os = new ByteArrayOutputStream();
            int len;
            byte[] buffer = new byte[BUFFER_LENGTH];
            while ((len=is.read(buffer)) > 0) {
                os.write(buffer, 0, len);
            }
            ret = os.toByteArray();
        } catch (Exception ex) {
            log.d("read error", ex);
        }
        try {
            // The caller's stream is closed in every case, and an error leaves ret null.
            if (is != null) {
                is.close();
            }
            if (os != null) {
                os.close();
            }
        } catch(Exception ex) {
            log.d("close error", ex);
        }
        return ret;
    }

    /**
     * 读取文本文件
     * @param src 要读取的文件
     */
    static public String readText(File src) {
        String ret = null;
        try {
            byte[] acc = readFrom(src);
            // Null bytes, from a missing file or a read error, give null text.
            if (acc != null) {
                ret = new String(acc, DEFAULT_CHARSET);
            }
        } catch (Exception ex) {
            log.d("read error", ex);
        }
        return ret;
    }
    static public String readText(String src) {
        return readText(new File(src));
    }
    static public String readText(InputStream is) {
        String ret = null;
        try {
            byte[] acc = readFrom(is);
            if (acc != null) {
                ret = new String(acc, DEFAULT_CHARSET);
            }
        } catch (Exception ex) {
            log.d("read error", ex);
        }
        return ret;
    }

    /**
     * 删除文件或目录
     * @param file 要删除的位置
     * @param removeSelf 是否要删除自身
     * @return 是否成功删除
     */
    static public boolean deleteFile(File file, boolean removeSelf)
    {
        boolean suc = true;
        // For a missing path, delete is tried only when resolving the path changes it (the
        // canonical path does not end with the absolute path); otherwise a missing path counts as
        // already deleted.
        if (!file.exists()) {
            try {
                if (!file.getCanonicalPath().endsWith(file.getAbsolutePath())) {
                    suc = file.delete();
                }
            } catch(Exception ex) {
            }
            return suc;
        }
        // Children are removed depth-first, and the first failure stops the walk. With removeSelf
        // false, the directory is emptied but kept.
        if (file.isDirectory()) {
            File[] fa = file.listFiles();
            if (fa != null && fa.length > 0) {
                for (File f : fa) {
                    suc = deleteFile(f, true);
                    if (!suc) break;
                }
            }
            if (suc && removeSelf) {
                suc = file.delete();
            }
        } else {
            suc = file.delete();
        }
        return suc;
    }

    /**
     * 对压缩包进行解压
     * @param is 压缩包流
     * @param path 解压的目录
     * @return 是否成功
     */
    static public boolean unzip(InputStream is, String path)
    {
        boolean ret = false;
        ZipInputStream zip = null;
        try {
            zip = new ZipInputStream(is);
            // base ends with a separator so that a sibling such as /data/outX is not taken as
            // lying inside /data/out.
            String base = new File(path).getCanonicalPath() + File.separator;
            while (true) {
                ZipEntry entry = zip.getNextEntry();
                if (entry == null) {
                    break;
                }
                File sub = new File(path+ File.separator+entry.getName());
                // 拒绝解压到目标目录之外的条目
                if (!sub.getCanonicalPath().startsWith(base)) {
                    // An entry that resolves outside base ends extraction with false; entries
                    // already written stay on disk.
                    ret = false;
                    break;
                }
                // Directory entries create the directory, and one that already exists counts as
                // success.
                if (entry.isDirectory()) {
                    if (!sub.exists()) {
                        ret = sub.mkdirs();
                    } else {
                        ret = true;
                    }
                } else {
                    // File entries are copied with isClose false, so only the entry's
                    // FileOutputStream is closed and the zip stream stays usable.
                    ret = copyTo(zip, sub, false);
                }
                zip.closeEntry();
                // Any failed entry stops extraction and returns false; an archive with no entries
                // also returns false because ret never becomes true.
                if (!ret) {
                    break;
                }
            }
        } catch (Exception ex) {
            log.d("unzip error", ex);
        }
        if (zip != null) {
            try {
                zip.close();
            } catch(Exception ex) {
                log.d("close error", ex);
            }
        }
        return ret;
    }
}
