/*
 * Holds one notification read from a JSON request body: an application id, a status code and
 * optional text, each exposed through a plain getter and setter.
 */
package com.dorvorio.deviceCenter.json;

public class NotificationRequest
{
    private int appId;
    private int status;
    private String text;

    public int getAppId()
    {
        return appId;
    }

    public void setAppId(int appId)
    {
        this.appId = appId;
    }

    public int getStatus()
    {
        return status;
    }

    public void setStatus(int status)
    {
        this.status = status;
    }

    public String getText()
    {
        return text;
    }

    public void setText(String text)
    {
        this.text = text;
    }
}
