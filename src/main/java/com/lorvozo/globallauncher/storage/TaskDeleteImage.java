/*
 * Runnable that, when run, removes the stored image for one URL from the active image store,
 * logging failures instead of throwing.
 */
package com.lorvozo.globallauncher.storage;

import com.lorvozo.globallauncher.util.Log;

/*
 *  Task that deletes an image from the RMS image store.
 */
public class TaskDeleteImage implements Runnable
{

        private String imageURL;

        /**
         * With a null URL, run only logs, because deleteImage ignores null.
         */
        public TaskDeleteImage(String anURL)
        {
                imageURL = anURL;
        }

        public void run()
        {
                try
                {
                        Log.log("Task is deleting image " + imageURL);
                        Storage.deleteImage(imageURL);
                        Log.log("Task has deleted image " + imageURL);
                }
                catch (Exception ex)
                {
                        Log.log(ex);
                }
        }
}
