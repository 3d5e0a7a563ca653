/*
 * Holds one HTTP reply: status code, raw body, requester id and type, extra data, and values
 * copied from the request. The body is parsed into a JSONObject only when getResultCode or
 * getErrMsg first needs it, and the parsed object is kept in innerObj for the other method.
 * getResultCode reads errcode from the body unless a non-negative code was set explicitly.
 */
package com.calvodor.sdkbase;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 返回结果
 */
public class Result
{
    private Map<String, Object> extraData = new HashMap<String, Object>();
    
	/**
	 * Any negative value means unknown and makes getResultCode parse the body.
	 */
	private int resultCode = -1;
	private String jsonResult;
	private int httpCode = -1;
	private String requesterId;
	private int type;
	
	private static final String ERROR_CODE = "errcode";
	private static final String ERROR_MSG = "errmsg";
	private JSONObject innerObj;

	/** Copied from the request: what the caller handed on, and for a download the saved path. */
	public Object obj;
	public String arg0;

	/** The reply body as the server sent it. */
	public String getJsonResult()
	{
		return jsonResult;
	}

	public void setResultCode(int code)
	{
		this.resultCode = code;
	}

	public void setHttpCode(int httpCode)
    {
        this.httpCode = httpCode;
    }
	
	public int getHttpCode()
    {
        return httpCode;
    }

	public void setJsonResult(String jsonResult) {
        this.jsonResult = jsonResult;
    }
	
	public int getResultCode()
	{
	    // For example, after setResultCode(0), 0 is returned without parsing. With nothing set and
	    // body {"errcode":5}, 5 is read and cached. A body without errcode makes getInt throw, so
	    // the result is 1.
	    if(resultCode < 0)
	    {
	        try
            {
                if(innerObj == null)
                {
                    // A request that got no response has no body, which counts as unparseable.
                    innerObj = new JSONObject(jsonResult == null ? "" : jsonResult);
                }
                
                resultCode = innerObj.getInt(ERROR_CODE);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                
                // 异常则记录为非法结果
                resultCode = 1;
            }
	    }
		return resultCode;
	}

	public String getErrMsg()
	{
	    // Only an empty body that was never parsed gives the no-network message; a parse failure
	    // gives an empty string.
	    if(innerObj == null && TextUtils.isEmpty(jsonResult))
	    {
	        return "无法连接网络，请检查您的数据网络连接";
	    }
	    
	    try
        {
            if(innerObj == null)
            {
                innerObj = new JSONObject(jsonResult);
            }
            // A body without errmsg yields "".
            return innerObj.optString(ERROR_MSG, "");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
	    
		return "";
	}
	
	public Map<String, Object> getExtraData() {
		return extraData;
	}
	
	public String getRequesterId() {
        return requesterId;
    }
	
	public int getType() {
		return type;
	}

	/**
	 * Replaces the default empty map with whatever the caller passes, including null, and
	 * getExtraData returns that same value.
	 */
	public Result(Map<String, Object> extraData, int type, String requesterId)
	{
		this.extraData = extraData;
		this.type = type;
		this.requesterId = requesterId;
	}
}
