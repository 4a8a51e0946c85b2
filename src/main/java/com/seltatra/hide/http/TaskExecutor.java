package com.seltatra.hide.http;

import android.os.AsyncTask;
import android.util.Log;

import com.seltatra.gaia.LogTags;

import java.util.HashMap;
import java.util.Iterator;

class TaskExecutor {

    private static final String TAG = LogTags.buildTagForClass(TaskExecutor.class);

    private HashMap<TaskCallback, DelayedTask> runningTasks;

    public TaskExecutor() {
        runningTasks = new HashMap<TaskCallback, DelayedTask>();
    }

    /**
     * Initiates a delayed task with the request URL and response object.
     *
     * @param url The request URL.
     * @param callback The callback for deliver the request result.
     * @param response The response object needed in the delayed task.
     */
    public void execute(String url, TaskCallback callback, Response response) {
        final DelayedTask task = new DelayedTask(callback);
        task.setUrl(url);
        task.setParams(new ParamList());
        task.setResponse(response);
        task.execute();
    }

    /**
     * Initiates a delayed task with the request URL, parameter list and response object.
     *
     * @param url The request URL.
     * @param params Parameter list.
     * @param callback The callback for deliver the request result.
     * @param response The response object needed in the delayed task.
     */
    public void executeWithParams(String url, ParamList params, TaskCallback callback, Response response) {
        final DelayedTask task = new DelayedTask(callback);
        task.setUrl(url);
        task.setParams(params);
        task.setResponse(response);
        task.execute();
    }

    private class DelayedTask extends AsyncTask<Void, Void, Void> {
        private String url;
        private ParamList params;
        private Response response;
        private TaskCallback callback;

        public void setUrl(String actualUrl) {
            this.url = actualUrl;
        }

        public void setParams(ParamList params) {
            this.params = params;
        }

        public void setResponse(Response response) {
            this.response = response;
        }

        public DelayedTask(TaskCallback callback) {
            this.callback = callback;
            runningTasks.put(this.callback, this);
        }

        private String formatLog(String content) {
            return "Task(" + hashCode() + ")==>" + content;
        }

        protected void onPreExecute()  {
            Iterator<Param> iterator = params.iterator();
            while (iterator.hasNext()) {
                Param p = iterator.next();
            }

            super.onPreExecute();
        }

        protected Void doInBackground(Void... nothing)  {
            // Delays the prepared response by 3 seconds.
            try {
                Thread.sleep(3000);
            } catch (InterruptedException cause) {
                Log.e(TAG, "doInBackground", cause);
            }

            return null;
        }

        protected void onPostExecute(Void nothing) {
            if (response.getStatus() == RequestManager.STATUS_SUCCESS) {
                callback.onSuccess(response.getBody());
            } else {
                callback.onFailure(response.getMessage());
            }

            runningTasks.remove(callback);
            super.onPostExecute(nothing);
        }
    }
}
