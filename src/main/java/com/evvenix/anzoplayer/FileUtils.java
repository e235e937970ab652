/*
 * Reads and writes the app's files: bitmaps, asset and plain text, raw bytes, and the per-video
 * folders under AppPaths.VIDEO_DIR that hold a localized m3u8 playlist and its segments.
 * resolvePath is the shared step for folder-scoped calls. It builds VIDEO_DIR + folder + "/" +
 * name and creates the folder, so readFile, writeText and getVideoDirSize can be called before the
 * folder exists. findMissingSegment checks a playlist against the disk, and the getDirectorySize
 * overloads and deleteRecursive measure or empty a folder tree. Many methods print I/O failures
 * and return an empty, null or partial result instead of throwing.
 */
package com.evvenix.anzoplayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import net.chilicat.m3u8.ParseException;
import net.chilicat.m3u8.Playlist;

public class FileUtils {

    /**
     * 保存图片文件
     */
    public static String saveBitmap(Bitmap bm, String picPath, String picName) {
        // A null bitmap yields an empty path, and callers get the same "" when the write below
        // fails.
        if (null == bm) {
            return "";
        }

        File path = new File(picPath);
        // mkdir makes only the last folder level, so picPath's parent must already exist.
        if (!path.exists()) {
            path.mkdir();
        }

        // picPath is joined to picName without a separator, so picPath must end with one.
        String filePath = picPath + picName;
        File file = new File(filePath);
        int count = 1;
        // An existing file is never overwritten: a taken name gets a counter after the whole name,
        // so "a.jpg" gives way to "a.jpg(1)" and then "a.jpg(2)", and the first free name is used.
        while (file.exists()) {
            filePath = picPath + picName + "(" + count + ")";
            file = new File(filePath);
            count++;
        }

        try {
            OutputStream stream = new FileOutputStream(file);
            // Quality 100 is JPEG's highest setting, and the output is JPEG whatever suffix
            // picName has.
            bm.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            stream.flush();
            stream.close();
        } catch (IOException ex) {
            filePath = "";
        }
        return filePath;
    }

    /**
     * Reads a bundled asset fully into a String in 1 KB chunks, decoded with the platform default
     * charset. On a read failure it returns whatever bytes arrived before it.
     */
    public static String readAssetText(Context context, String fileName) {
        InputStream inputStream = null;
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            inputStream = context.getAssets().open(fileName);
            byte[] buffer = new byte[1024];
            while (true) {
                int bufferReadCount = inputStream.read(buffer);
                if (bufferReadCount == -1)
                    break;
                outputStream.write(buffer, 0, bufferReadCount);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                inputStream.close();
                outputStream.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return outputStream.toString();
    }

    /**
     * Returns null when the file cannot be opened or BitmapFactory cannot decode it.
     */
    public static Bitmap decodeBitmap(Context mContext, String picPath) {
        InputStream is = null;
        Bitmap bitmap = null;
        try {
            is = new FileInputStream(picPath);
            bitmap = BitmapFactory.decodeStream(is);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return bitmap;
    }

    /**
     * 把byte[]数组存入到图片文件中
     */
    public static File writeBytes(byte[] b, String path, String filename) {
        File file = null;
        BufferedOutputStream bos = null;
        FileOutputStream fos = null;
        try {
            File dir = new File(path);
            if (!dir.exists()) {// 判断文件目录是否存在
                // mkdirs creates every missing level of the folder path.
                dir.mkdirs();
            }
            // file is set before the stream opens, so a failed write still returns this File; null
            // comes back only if the folder step throws.
            file = new File(path + File.separator + filename);
            fos = new FileOutputStream(file);
            bos = new BufferedOutputStream(fos);
            bos.write(b);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return file;
    }

    /**
     * Sums file lengths under path, recursing into subfolders. For a missing or non-folder path,
     * listFiles returns null and the resulting exception is caught, so the sum so far is returned
     * (0 at the top level).
     */
    public static long getDirectorySize(String path) {
        File file = null;
        File[] allFile = null;
        long size = 0L;
        try {
            file = new File(path);
            allFile = file.listFiles();
            for (int i = 0; i < allFile.length; i++) {
                if (allFile[i].isDirectory())
                    size += getDirectorySize(allFile[i].getAbsolutePath());
                else
                    size += allFile[i].length();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return size;
    }

    /**
     * 获取文件内容
     */
    public static String readFile(String name, String storePath) {
        // The file read is VIDEO_DIR + storePath + "/" + name. The folder is created if absent,
        // and null comes back if the file cannot be read.
        String content = null;
        try {
            String filePath = resolvePath(name, storePath);
            InputStream inputStream = new FileInputStream(filePath);
            content = readStream(inputStream);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return content;
    }

    /**
     * Reads a file by its full path and returns null if it cannot be opened.
     */
    public static String readFile(String m3u8FilePath) {
        String content = null;
        try {
            InputStream inputStream = new FileInputStream(m3u8FilePath);
            content = readStream(inputStream);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return content;
    }

    /**
     * 查找m3u8本地化后第一个不存在的文件，没有缺少返回-1
     */
    public static int findMissingSegment(String m3u8FilePath) {
        // Parses the playlist at m3u8FilePath and returns the index of the first entry whose file
        // is absent. With entries 0 and 1 on disk and entry 2 absent, the result is 2. The result
        // is -1 when every entry exists or parsing throws ParseException.
        Playlist m3u8 = null;
        int missingSegmentIndex = -1;
        try {
            m3u8 = Playlist.parse(m3u8FilePath);
            if (m3u8 == null)
                return missingSegmentIndex;

            for (int i = 0; i < m3u8.getElements().size(); i++) {
                // Each element's getURI() string is used directly as a local file path.
                String uri = m3u8.getElements().get(i).getURI().toString();
                File file = new File(uri);
                if (!file.exists()) {
                    missingSegmentIndex = i;
                    break;
                }
            }
        } catch (ParseException ex) {
            ex.printStackTrace();
        }
        if (m3u8 != null && missingSegmentIndex == m3u8.getElements().size()) {
            missingSegmentIndex = -1;
        }

        return missingSegmentIndex;
    }

    /**
     * Collects the stream line by line and ends every line with "\n", so "a\r\nb" becomes
     * "a\nb\n". The caller's stream is closed here, and a read error returns the lines read so
     * far.
     */
    public static String readStream(InputStream inputStream) {
        String line = null;
        BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder stringBuilder = new StringBuilder();
        try {
            while ((line = in.readLine()) != null) {
                stringBuilder.append(line + "\n");
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            try {
                inputStream.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        return stringBuilder.toString();
    }

    /**
     * 获取m3u8所有文件大小
     */
    public static float getVideoDirSize(String name) {
        // name is a video's folder; resolving it makes the folder when absent, so it lists empty.
        String videoDirPath = resolvePath("", name);
        return getDirectorySize(new File(videoDirPath));
    }

    /**
     * 获取目录下所有文件的大小
     */
    public static long getDirectorySize(File dir) {
        // dir must be an existing folder, because listFiles returns null otherwise and
        // flist.length would then throw NullPointerException.
        long size = 0;
        File[] flist = dir.listFiles();
        for (int i = 0; i < flist.length; i++) {
            if (flist[i].isDirectory()) {
                size += getDirectorySize(flist[i]);
            } else {
                size += getFileLength(flist[i]);
            }
        }
        return size;
    }

    /**
     * 获取文件的大小
     */
    private static long getFileLength(File file) {
        // The size comes from FileInputStream.available(), the bytes left to read on a fresh
        // stream, which for a regular local file is its length. A missing file gives 0.
        long length = 0;
        FileInputStream fis = null;
        try {
            if (file.exists()) {
                fis = new FileInputStream(file);
                length = fis.available();
                fis.close();
            } else {
                System.out.println("文件不存在");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return length;
    }

    /**
     * 把文本存入到文件中
     */
    public static void writeText(String name, String path, String text) {
        // The file under VIDEO_DIR + path is created or overwritten, not appended to, and text is
        // encoded with the platform default charset.
        OutputStream outputStream = null;
        try {
            String filePath = resolvePath(name, path);
            outputStream = new FileOutputStream(filePath);
            outputStream.write(text.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 生成视屏的完整路径，例如：/sdcard/AnZoLOL/video/door.txt
     */
    public static String ensureFile(String name) {
        // Joins VIDEO_DIR and name with no separator and creates an empty file only if none
        // exists. Parent folders are not created, and the path is returned even when creation
        // fails.
        String filePath = AppPaths.VIDEO_DIR + name;
        File file = new File(filePath);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        return filePath;
    }

    /**
     * 生成视频的完整路径目录，例如：/sdcard/AnZoLOL/video/douluodalu/door.txt
     */
    public static String resolvePath(String name, String childPath) {
        // For example, childPath "douluodalu" with name "door.txt" gives VIDEO_DIR +
        // "douluodalu/door.txt". Only the folder is created, never the file, and an empty name
        // leaves a trailing "/".
        String filePath = AppPaths.VIDEO_DIR + childPath;
        filePath += "/" + name;
        File file = new File(AppPaths.VIDEO_DIR + childPath);
        if (!file.exists()) {
            file.mkdirs();
        }

        return filePath;
    }

    /**
     * 清理URL字符串得到文件夹名称，去掉//'/'等字符
     */
    public static String cleanUrl(String url) {
        // Null or empty input gives "".
        String childPath = "";
        if (url != null && !url.isEmpty()) {
            url = url.split("&jsoncallback")[0];
            url = url.replaceAll("[://?]", ""); // [://?]等价于[:/?]
            childPath = url;
        }
        return childPath;
    }

    /**
     * 递归删除文件夹
     */
    public static boolean deleteRecursive(String path) {
        // Deletes the contents of the folder at path but leaves the folder itself. It returns
        // false only when path is missing or is not a folder.
        boolean flag = false;
        File file = new File(path);
        if (!file.exists() || (!file.isDirectory())) {
            return flag;
        }
        String[] files = file.list();
        if (files.length == 0) {
            flag = true;
        } else {
            for (int i = 0; i < files.length; i++) {
                File temp = null;
                // Avoids a doubled separator when path already ends with one.
                if (path.endsWith(File.separator)) {
                    temp = new File(path + files[i]);
                } else {
                    temp = new File(path + File.separator + files[i]);
                }
                if (temp.isFile()) {
                    temp.delete();
                }
                // The child folder is emptied first, because File.delete cannot remove a folder
                // that still has entries.
                if (temp.isDirectory()) {
                    // 递归删除文件夹
                    deleteRecursive(path + "/" + files[i]);
                }
                // Removes the now-empty child folder; for a file already deleted above, this call
                // just returns false.
                temp.delete();
            }
            flag = true;
        }

        return flag;
    }
}
