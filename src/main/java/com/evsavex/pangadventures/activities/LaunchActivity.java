/*
 * Configures the download launcher: it returns the default download type, a single package entry
 * for main.zip, and PangGameActivity as the activity class. Every other value it returns is a
 * fixed constant.
 */
package com.evsavex.pangadventures.activities;

import com.evsavex.pangadventures.downloader.DownloadActivity;
import com.evsavex.pangadventures.downloader.DownloadPackage;
import com.evsavex.pangadventures.downloader.DownloadType;

public final class LaunchActivity extends DownloadActivity
{
    public DownloadType getDownloadType()
    {
        return DownloadType.Default;
    }
    
    public DownloadPackage[] getDownloadPackages()
    {
        return new DownloadPackage[] {
            new DownloadPackage(true, 22, 280777703L, "main.zip", true)
        };
    }
    
    public Class<?> getActivityClass()
    {
        return PangGameActivity.class;
    }
    
    public int getBackgroundResource()
    {
        return 0;
    }

    public String getLicenseKey()
    {
        return "YOUR_LICENSE_KEY";
    }
    
    public byte[] getLicenseSalt()
    {
        return null;
    }
}
