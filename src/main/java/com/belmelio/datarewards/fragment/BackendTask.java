/*
 * Subclasses supply the request code, the answer type and any extra arguments, and implement
 * onResult, which AsyncTask calls on the main thread.
 */
package com.belmelio.datarewards.fragment;

import android.os.AsyncTask;

import com.belmelio.datarewards.DataRewardsModule;

import simplifii.framework.rest.TaskExecutor;

/**
 * Loads one backend answer for a tab off the main thread and hands it (null on failure) back on
 * the main thread.
 */
abstract class BackendTask<T> extends AsyncTask<Void, Void, T> {

    private final int taskCode;
    private final Class<T> type;
    private final Object[] args;

    BackendTask(int taskCode, Class<T> type, Object... args) {
        this.taskCode = taskCode;
        this.type = type;
        this.args = args;
    }

    abstract void onResult(T result);

    @Override
    protected T doInBackground(Void... voids) {
        // Every request gets the app UUID as its first argument, ahead of the caller's arguments:
        // ("555") becomes (uuid, "555").
        Object[] all = new Object[args.length + 1];
        all[0] = DataRewardsModule.getAppUuid();
        System.arraycopy(args, 0, all, 1, args.length);
        // A null answer passes through the cast as null; an answer of another type throws
        // ClassCastException.
        return type.cast(TaskExecutor.run(taskCode, type, all));
    }

    @Override
    protected void onPostExecute(T result) {
        onResult(result);
    }
}
