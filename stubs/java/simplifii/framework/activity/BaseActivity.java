// Stand-in for the simplifii framework's base activity: view helpers, broadcasts and background backend tasks.
package simplifii.framework.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;

import simplifii.framework.receivers.GenericBroadcaster;
import simplifii.framework.rest.TaskExecutor;
import simplifii.framework.util.CommonUtil;
import simplifii.framework.utility.Preferences;

public class BaseActivity extends AppCompatActivity implements View.OnClickListener {

    protected final String TAG = getClass().getSimpleName();

    private ProgressDialog progressDialog;
    private boolean receiversRegistered;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BaseActivity.this.onReceive(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Preferences.init(getApplicationContext());
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isRegistrationNeeded() && !receiversRegistered) {
            LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
                    new IntentFilter(GenericBroadcaster.ACTION_PUSH_BROADCAST));
            registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            receiversRegistered = true;
        }
    }

    @Override
    protected void onPause() {
        if (receiversRegistered) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
            unregisterReceiver(receiver);
            receiversRegistered = false;
        }
        super.onPause();
    }

    /** True when the screen wants push and connectivity broadcasts through onReceive. */
    protected boolean isRegistrationNeeded() {
        return false;
    }

    public void onReceive(Intent intent) {
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            updateUIElements();
        }
    }

    protected void updateUIElements() {
    }

    protected void onInternetException() {
        Toast.makeText(this, "No internet connection", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onClick(View v) {
    }

    protected void setOnClickListener(int... viewIds) {
        for (int id : viewIds) {
            View view = findViewById(id);
            if (view != null) {
                view.setOnClickListener(this);
            }
        }
    }

    protected void showToast(int messageId) {
        Toast.makeText(this, messageId, Toast.LENGTH_SHORT).show();
    }

    protected void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    protected void showVisibility(int viewId) {
        View view = findViewById(viewId);
        if (view != null) view.setVisibility(View.VISIBLE);
    }

    protected void hideVisibility(int viewId) {
        View view = findViewById(viewId);
        if (view != null) view.setVisibility(View.GONE);
    }

    protected void setText(String text, int viewId) {
        View view = findViewById(viewId);
        if (view instanceof TextView) ((TextView) view).setText(text);
    }

    protected void startNextActivity(Class<? extends Activity> activityClass) {
        startActivity(new Intent(this, activityClass));
    }

    protected void startNextActivity(Bundle extras, Class<? extends Activity> activityClass) {
        Intent intent = new Intent(this, activityClass);
        if (extras != null) intent.putExtras(extras);
        startActivity(intent);
    }

    protected Activity getRunningInstance() {
        return this;
    }

    protected void initToolBar(String title) {
        setTitle(title);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    protected void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
        }
        if (!progressDialog.isShowing() && !isFinishing()) progressDialog.show();
    }

    protected void hideProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
    }

    protected void hideKeyBoard() {
        View view = getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (view != null && imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public void onPreExecute(int taskCode) {
    }

    public void onPostExecute(Object result, int taskCode, Object... params) {
    }

    /**
     * Runs a backend task in the background. The first parameter is the model class the JSON
     * answer is parsed into (through its static parseJson(String) when it has one); the rest are
     * the task's arguments. The result (null on failure) goes to onPostExecute on the main thread.
     */
    public AsyncTask executeTask(final int taskCode, final Object... params) {
        TaskRunner task = new TaskRunner(this, taskCode, params);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return task;
    }

    private static class TaskRunner extends AsyncTask<Void, Void, Object> {
        private final BaseActivity activity;
        private final int taskCode;
        private final Object[] params;
        private boolean noInternet;

        TaskRunner(BaseActivity activity, int taskCode, Object[] params) {
            this.activity = activity;
            this.taskCode = taskCode;
            this.params = params;
        }

        @Override
        protected void onPreExecute() {
            activity.onPreExecute(taskCode);
        }

        @Override
        protected Object doInBackground(Void... voids) {
            if (!CommonUtil.isNetworkAvailable(activity)) {
                noInternet = true;
                return null;
            }
            Class<?> type = params.length > 0 && params[0] instanceof Class ? (Class<?>) params[0] : null;
            Object[] args = type != null ? Arrays.copyOfRange(params, 1, params.length) : params;
            return TaskExecutor.run(taskCode, type, args);
        }

        @Override
        protected void onPostExecute(Object result) {
            if (noInternet) {
                activity.onInternetException();
            }
            activity.onPostExecute(result, taskCode, params);
        }
    }
}
