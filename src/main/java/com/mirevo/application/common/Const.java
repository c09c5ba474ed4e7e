/*
 * Holds the server bases and a few values read across the app. The picture sizes are mutable
 * statics that change at runtime, so they act as shared state rather than constants.
 */
package com.mirevo.application.common;

/**
 * Hosts and app-wide values.
 */
public class Const
{
    /** Base of every API path (APIHelper posts to API_BASE + path). */
    public static final String API_BASE = "http://api.mirevo.example/";
    
    /** Base of the image host. */
    public static final String IMAGE_BASE = "http://img.mirevo.example/";
    
    /** Seconds an UpYun upload policy stays valid. */
    public static long UPYUN_EXPIRATION = 600;
    
    /** Item picture sizes, set by MainActivity from the network type. */
    public static int UPLOAD_ITEM_MAX_SIZE = 100;
    public static int DOWNLOAD_ITEM_SIZE = 18;
    
    /** The kind of post a post screen shows. */
    public enum PostType
    {
        TOPIC, ACTIVITY
    }
    
    /** The URL of a user's shop logo, e.g. http://img.mirevo.example/shoplogo/12.jpg. */
    public static String getShopLogo(int userId)
    {
        // The int overload only formats the id as decimal text and defers to the String overload.
        return getShopLogo(String.valueOf(userId));
    }
    
    public static String getShopLogo(String userId)
    {
        return IMAGE_BASE + "shoplogo/" + userId + ".jpg";
    }
}
