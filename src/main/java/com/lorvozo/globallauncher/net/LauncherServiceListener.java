/*
 * Callback interface that LauncherService invokes from the thread running each task, with success
 * and failure methods per operation. The ForServiceError variants report an unexpected HTTP status
 * once retries run out, and the Exception variants report thrown errors. heartbeatSent(String)
 * carries a new configuration URL.
 */
package com.lorvozo.globallauncher.net;

import com.lorvozo.globallauncher.model.InstantLauncherData;
import com.lorvozo.globallauncher.model.Item;

public interface LauncherServiceListener {
    
    public void heartbeatSent();
    
    public void heartbeatSent(final String newConfigurationURL);
    
    public void heartbeatFailedForServiceError();
    
    public void heartbeatFailed(final Exception e);
    
    public void imageDownloaded(final Item item, final String imageURL, final byte[] data);
    
    public void downloadImageFailed(final Item item, final String imageURL, final Exception e);
    
    public void gotNewConfiguration(final InstantLauncherData instantLauncherData);
    
    public void getNewConfigurationFailedForServiceError();
    
    public void getNewConfigurationFailed(final Exception e);

    public void disabled();

    public void disableFailed(final Exception e);
}
