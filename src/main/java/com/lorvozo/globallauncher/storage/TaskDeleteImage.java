package com.lorvozo.globallauncher.storage;

import com.lorvozo.globallauncher.util.Log;

/*
 *  Task that deletes an image from the RMS image store.
 */
public class TaskDeleteImage implements Runnable
{

        private String imageURL;

        public TaskDeleteImage(String anURL)
        {
                imageURL = anURL;
        }

        /**
         * Failures are only logged, so the thread running this task never ends with an exception;
         * a null URL deletes nothing.
         */
        public void run()
        {
                try
                {
                        Log.log(new StringBuffer().append("Task is deleting image ").append(imageURL).toString());
                        Storage.deleteImage(imageURL);
                        Log.log(new StringBuffer().append("Task has deleted image ").append(imageURL).toString());
                }
                catch (Exception ex)
                {
                        Log.log(ex);
                }
        }
}
