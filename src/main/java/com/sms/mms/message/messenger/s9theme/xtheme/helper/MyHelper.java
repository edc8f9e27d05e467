/*
 * Moves theme data between the APK and disk and reports connectivity. copyAssets copies bundled
 * theme assets into the app's external files area through copyFile. unpackZip extracts a zip
 * beside itself and screens every entry with resolveEntry, so nothing is written outside the zip's
 * own folder. All methods are static and share no state.
 */
package com.sms.mms.message.messenger.s9theme.xtheme.helper;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class MyHelper {
    /**
     * Lists the names under the theme asset folder. For each name it opens theme/theme_1.zip and
     * writes its bytes to a file of that name in the S9 SMS folder, so every listed name receives
     * that one archive's content. A failure on one name is logged and the loop goes on to the
     * next.
     */
    public static void copyAssets(Context context) {
        AssetManager assetManager = context.getAssets();
        String[] files = null;
        try {
            files = assetManager.list("theme");
        } catch (IOException e) {
            Log.e("VVV", e.getMessage());
        }
        for (String filename : files) {

            try {
                InputStream in = assetManager.open("theme/theme_1.zip");
                // mkdirs must run before the FileOutputStream below, which does not create missing
                // parent folders; it simply returns false when the folder already exists.
                File themeDir = new File(context.getExternalFilesDir(Environment.getDataDirectory().getAbsolutePath()) + "/S9 SMS/");
                themeDir.mkdirs();
                Log.d("VVV", "copyAssets: " + themeDir);

                String path = context.getExternalFilesDir(Environment.getDataDirectory().getAbsolutePath()) + "/S9 SMS/" + filename;
                Log.d("VVV", "copyAssets: " + path);
                OutputStream output = new FileOutputStream(path);
                copyFile(in, output);
                in.close();
                output.flush();
                output.close();
            } catch (Exception e) {
                Log.e("tag", e.getMessage());
            }
        }


    }

    /**
     * Copies until read returns -1, writing only the count actually read. A short final chunk of
     * 300 bytes therefore does not also emit the 724 stale bytes left in the buffer. Neither
     * stream is closed here; the caller owns both.
     */
    public static void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Returns true only if every entry is extracted. Any exception, including an entry rejected by
     * resolveEntry, returns false, and files written before the failure stay on disk. path is
     * joined to names by plain concatenation, so it must end with a separator, as in "/data/t/"
     * plus "a.zip".
     */
    public static boolean unpackZip(String path, String zipname) {
        InputStream is;
        ZipInputStream zis;
        try {
            String filename;
            is = new FileInputStream(path + zipname);
            zis = new ZipInputStream(new BufferedInputStream(is));
            File baseDir = new File(path + zipname).getCanonicalFile().getParentFile();
            ZipEntry ze;
            byte[] buffer = new byte[2048];
            int count;

            while ((ze = zis.getNextEntry()) != null) {
                filename = ze.getName();

                // Need to create directories if not exists, or
                // it will generate an Exception...
                File target = resolveEntry(baseDir, path + filename);

                if (ze.isDirectory()) {
                    target.mkdirs();
                    continue;
                }

                  FileOutputStream fout = new FileOutputStream(target);

                // cteni zipu a zapis
                while ((count = zis.read(buffer)) != -1) {
                    fout.write(buffer, 0, count);
                }

                fout.close();
                zis.closeEntry();
            }

            zis.close();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Canonicalizing resolves ".." and symlinks before the prefix test. The separator is appended
     * so that a base of /x/t does not accept /x/theme. With base /x/t, the entry ../b resolves to
     * /x/b and throws. A null base falls back to the process working directory.
     */
    private static File resolveEntry(File baseDir, String entryPath) throws IOException {
        File target = new File(entryPath).getCanonicalFile();
        String basePath = baseDir == null ? new File("").getCanonicalPath() : baseDir.getPath();
        if (!target.getPath().startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator)) {
            throw new IOException("Zip entry outside of target directory: " + entryPath);
        }
        return target;
    }

    public static boolean isNetworkAvailable(FragmentActivity activity) {
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
