/*
 * Keeps text copies of server replies as files under the app's cache directory. getCache resolves
 * a name to a file in the "cache" subfolder, saveString writes UTF-8 text over it, and readString
 * returns the text or null. Failures are printed and swallowed, so callers never see an exception
 * from these methods.
 */
package com.mirevo.application.common;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Cached replies: one file per name in the app's "cache" folder.
 */
public class CacheDirUtil
{
    /** The folder name under the app's cache directory, created when missing. */
    public static File getCacheDir(Context context, String name)
    {
        File dir = new File(context.getCacheDir(), name);
        if (!dir.exists())
        {
            // mkdirs creates every missing level, so a nested name such as "a/b" works too.
            dir.mkdirs();
        }
        return dir;
    }
    
    /** The cache file for a name (it may not exist yet). */
    public static File getCache(Context context, String name)
    {
        // Every cached name shares one "cache" subfolder, so two screens using the same name
        // overwrite each other's file.
        return new File(getCacheDir(context, "cache"), name);
    }
    
    /** The file's text, or null when it is missing or unreadable. */
    public static String readString(File file)
    {
        if (file == null || !file.exists())
        {
            return null;
        }
        try
        {
            InputStream in = new FileInputStream(file);
            try
            {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                // Reads in 4096-byte chunks until read returns -1, so a file of any length is
                // gathered whole before decoding.
                byte[] bytes = new byte[4096];
                int n;
                while ((n = in.read(bytes)) != -1)
                {
                    buffer.write(bytes, 0, n);
                }
                // Decoding only once the whole file is read keeps multi-byte UTF-8 characters
                // intact even when they are split across chunks.
                return buffer.toString("UTF-8");
            }
            finally
            {
                in.close();
            }
        }
        catch (Exception e)
        {
            // Any read or decode error gives null, the same answer as a missing file.
            e.printStackTrace();
            return null;
        }
    }
    
    /** Writes text to the file, replacing it. */
    public static void saveString(File file, String text)
    {
        try
        {
            // Parent folders are created first, so the write still works after the system has
            // emptied the cache directory.
            File parent = file.getParentFile();
            if (parent != null && !parent.exists())
            {
                parent.mkdirs();
            }
            // FileOutputStream truncates an existing file, so the old text is replaced rather than
            // appended to.
            OutputStream out = new FileOutputStream(file);
            try
            {
                // A null text throws here; like any other error it is only printed, and the file
                // is left empty.
                out.write(text.getBytes("UTF-8"));
            }
            finally
            {
                out.close();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
