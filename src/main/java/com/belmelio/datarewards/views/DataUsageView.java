/*
 * Compound view that shows used and saved data amounts. Every constructor stores the context and
 * calls initViews. initViews inflates the layout and keeps its two TextViews. The setters append
 * "MB" to non-empty values and ignore null or empty ones.
 */
package com.belmelio.datarewards.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belmelio.datarewards.AppResources;

public class DataUsageView extends LinearLayout {

    private Context context;
    private TextView usedValueView;
    private TextView savedValueView;

    public DataUsageView(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    public DataUsageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    public DataUsageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews();
    }

    /**
     * This four-argument LinearLayout constructor exists only on API 21 and later.
     */
    public DataUsageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
        initViews();
    }


    private void initViews() {
        // Inflating with this as the parent attaches the layout's views as children, which lets
        // the findViewById calls below find them.
        inflate(this.context, AppResources.layout.layout_data_usage_view, this);
        usedValueView = (TextView) findViewById(AppResources.id.data_usage_used_value);
        savedValueView = (TextView) findViewById(AppResources.id.data_usage_saved_value);
    }

    /**
     * Treats null the same as "", so callers can pass missing values.
     */
    private boolean isEmpty(String value) {
        if (value == null) {
            return true;
        }

        return value.isEmpty();
    }

    /**
     * A null or empty value keeps the previous text. "120" shows as "120MB", with no space.
     */
    public void setSavedData(String savedValue) {
        if (!isEmpty(savedValue)) {
            savedValueView.setText(savedValue + "MB");
        }
    }

    public void setUsedData(String usedValue) {
        if (!isEmpty(usedValue)) {
            usedValueView.setText(usedValue + "MB");
        }
    }

}
