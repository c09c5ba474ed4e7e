/*
 * Sends form posts through one shared asynchronous client and turns each JSON reply into callbacks
 * or toasts. A post first sets or clears the Cookie header on that client, may store the login
 * cookie from the reply headers, then parses the body as ReturnData and branches on its Code:
 * "401" opens the login screen, "not_registered" opens the registration screen, "value_not_found"
 * yields empty data, and any other code is judged by the result flag. Because the client and its
 * headers are static, each post's cookie choice carries over to later requests until another post
 * changes it.
 */
package com.mirevo.application.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.mirevo.application.LoginActivity;
import com.mirevo.application.UserRegActivity;
import com.mirevo.application.data.SpManager;
import com.mirevo.application.model.ReturnData;
import com.mirevo.library.helper.GsonHelper;

import org.apache.http.Header;

public class AsyncHttpHelper
{
    /**
     * One client serves every post, so a header added here is sent on all later requests until it
     * is removed.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();
    
    
    
    static {
        // Applies a 10-second timeout, in milliseconds, to every request made through this client.
        client.setTimeout(10000);
    }
    
    public static void post(final Context context, String urlString,
            final RequestParams params, final OnSuccessListener _success,
            final OnFailureListener _failure, String cookie,
            final boolean saveCookie)
    {
        
        // TextUtils.isEmpty treats both null and "" as no cookie.
        if (!TextUtils.isEmpty(cookie))
        {
            client.addHeader("Cookie", cookie);
        }
        else
        {
            // No cookie: the shared client stops sending the one an earlier post set.
            client.removeHeader("Cookie");
        }
        
        // The reply comes as text; transport errors and HTTP error statuses reach onFailure.
        client.post(urlString, params, new TextHttpResponseHandler() {
            
            // Unlike onSuccess, this path never calls _success, so a caller given only a success
            // listener hears nothing beyond the toast.
            @Override
            public void onFailure(int statusCode, Header[] headers,
                    String responseString, Throwable throwable)
            {
                // Reported like a false result: to _failure when given, else as a toast.
                if (_failure != null)
                {
                    // The HTTP status becomes the code text, so a 500 reply reaches the listener
                    // as code "500".
                    _failure.failure("请求服务器失败", String.valueOf(statusCode));
                }
                else
                {
                    ViewHub.showLongToast(context, "请求服务器失败");
                }
            }
            
            @Override
            public void onFinish()
            {
            }
            
            @Override
            public void onSuccess(int statusCode, Header[] headers,
                    String response)
            {
                // The cookie is stored before the body is read, so it is saved whatever Code the
                // reply carries.
                if (saveCookie)
                {
                    saveCookieToSpManager(context, headers);
                }
                
                ReturnData resultData = GsonHelper.jsonToObject(response,
                        ReturnData.class);
                String jsonData = "";
                
                if (resultData.getCode().equals("401"))
                {
                    try
                    {
                        // Navigates only when the login screen is not already showing, so repeated
                        // 401 replies do not stack login screens.
                        if (!Utils.isCurrentActivity(context,
                                LoginActivity.class))
                        {
                            Intent intent = new Intent(context,
                                    LoginActivity.class);
                            // If context is not an Activity, the cast on the next line throws; the
                            // catch logs it and the finally still shows the toast.
                            context.startActivity(intent);
                            ((Activity) context).finish();
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    finally
                    {
                        ViewHub.showLongToast(context, "登录超时，请重新登录！");
                    }
                }
                else if (resultData.getCode().equals("not_registered"))
                {
                    try
                    {
                        if (!Utils.isCurrentActivity(context,
                                UserRegActivity.class))
                        {
                            Intent gotoUserRegIntent = new Intent(context,
                                    UserRegActivity.class);
                            // The registration screen receives step 4 as an extra.
                            gotoUserRegIntent.putExtra("step", 4);
                            context.startActivity(gotoUserRegIntent);
                            ((Activity) context).finish();
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    finally
                    {
                        ViewHub.showLongToast(context, "未开通店铺，请先开通！");
                    }
                }
                else if (resultData.getCode().equals("value_not_found"))
                {
                    // No toast and no failure call here; _success below still runs, with empty
                    // data.
                    jsonData = "";
                }
                else
                {
                    
                    
                    boolean result = resultData.isResult();
                    if (result)
                    {
                        // Data is turned back into JSON text, so callers always receive a string.
                        // For example, Data holding ID 3 arrives as {"ID":3}.
                        if (resultData.getData() != null
                                && !TextUtils.isEmpty(resultData.getData()
                                        .toString().trim()))
                        {
                            jsonData = GsonHelper.objectToJson(resultData
                                    .getData());
                        }
                        else if (resultData.getMessage() != null
                                && !TextUtils.isEmpty(resultData.getMessage()
                                .trim()))
                        {
                            // With no usable Data, a non-blank Message becomes the payload;
                            // otherwise the text "true" is passed on.
                            jsonData = resultData.getMessage();
                        }
                        else
                        {
                            jsonData = String.valueOf(result);
                        }
                        
                    }
                    else
                    {
                        // jsonData stays "" on this path, and _success below is still called with
                        // the server's code after the failure report.
                        if (_failure != null)
                        {
                            _failure.failure(resultData.getMessage(),
                                    resultData.getCode());
                        }
                        else
                        {
                            
                            if (resultData.getMessage() != null
                                    && !TextUtils.isEmpty(resultData
                                            .getMessage().trim()))
                            {
                                ViewHub.showLongToast(context,
                                        resultData.getMessage());
                                
                            }
                            else
                            {
                                ViewHub.showLongToast(context, "请求服务器失败");
                            }
                            
                        }
                    }
                    
                }
                
                // Reached after every Code branch, including 401, not_registered and a false
                // result. Callers tell these cases apart by the code argument, since the data is
                // then "".
                if (_success != null)
                {
                    _success.success(jsonData, resultData.getCode());
                }
                else
                {
                    ViewHub.showLongToast(context, "未发现回调事件");
                }
                
            }
        });
    }
    
    public static void setCookie(String cookie)
    {
        
    }

    // Stores the text of the header holding the login cookie, from the cookie name onwards.
    public static void saveCookieToSpManager(Context context, Header[] headers)
    {
        for (int i = 0; headers != null && i < headers.length; i++)
        {
            
            
            // Each header's toString holds both its name and its value, so the search runs over
            // the whole header line.
            String nhStrPrefix = "MireVo.UserLogin";
            String cookieFulllStr = headers[i].toString();
            int prefixIndex = cookieFulllStr.indexOf(nhStrPrefix);
            if (prefixIndex < 0)
            {
                // A header without the name is skipped; if none has it, the stored cookie stays.
                continue;
            }
            // Keeps everything from the name to the end. For example, "Set-Cookie: a=1;
            // MireVo.UserLogin=x; path=/" stores "MireVo.UserLogin=x; path=/".
            String cookie = cookieFulllStr.substring(
                    prefixIndex,
                    cookieFulllStr.length());
            // Only the first matching header is saved; the return skips any later Set-Cookie
            // headers.
            SpManager.setCookie(context, cookie);
            return;
        }
    }
    
    /**
     * Returns the same shared instance, so headers or settings changed through it also apply to
     * every post made here.
     */
    public static AsyncHttpClient getClient()
    {
        return client;
    }
    
}
