/*
 * Carries payment details and writes them onto the base request parameters as a string map or a
 * JSON object. The details are a receipt, an amount, a product and two optional values. Both forms
 * run the same checks in the same order: receipt, then amount, then the unchecked product, then
 * the optional device data and plan country code.
 */
package com.ba.mobile.android.primo.api.request;

import java.util.Map;

import org.json.JSONObject;

import com.ba.mobile.android.primo.api.account2.AccountProfile;

public class PaymentNonceParams extends ApiRequest {
	
	private static final String TAG = "ar";
	
	//mandatory
	private String receipt; 
	private int amount; 
	private String product;
    private String deviceData;
    private String planCountryCode;

	/**
	 * Values are stored as given; nothing is validated until getParameters runs.
	 */
	public PaymentNonceParams(String receipt,
			int amount,
			String product,
            String deviceData,
            String planCountryCode) {
		super(TAG);	
		this.receipt = receipt;
		this.amount = amount;
		this.product = product;
        this.deviceData = deviceData;
        this.planCountryCode = planCountryCode;
	}
	
	@Override
	public Map<String, String> getParameters(AccountProfile accountProfile) throws Throwable {
		Map<String, String> params = super.getParameters(accountProfile);		
		
		//mandatory values
		if (receipt != null && receipt.trim().equalsIgnoreCase("") == false) {
			params.put("receipt", receipt);			
		} else {
			logDAndTrow("Receipt need to be entered!");
		}
		
		// Amount is sent as a decimal string, so 499 becomes "499". Zero or a negative amount goes
		// to logDAndTrow.
		if (amount > 0) {
			params.put("amount", "" + amount);			
		} else {
			logDAndTrow("Amount need to be bigger then 0");
		}
		
		// Product is added without any check, so whatever value it holds, null included, is passed
		// straight to put.
		params.put("product", product);			
		
		//optional 
        if (deviceData != null && deviceData.isEmpty() == false) {
            params.put("deviceData", deviceData);
        }

        if (planCountryCode != null && planCountryCode.isEmpty() == false) {
            // The key here is snake case, plan_country_code, while the device value above goes
            // under the camel-case key deviceData.
            params.put("plan_country_code", planCountryCode);
        }
		return params;
	}	
	
	@Override
	public JSONObject getParameters(Object disposable) throws Throwable {
		JSONObject jsonParams = super.getParameters(disposable); 
		//mandatory values
		if (receipt != null && receipt.trim().equalsIgnoreCase("") == false) {
			jsonParams.put("receipt", receipt);			
		} else {
			logDAndTrow("Receipt need to be entered!");
		}
		
		if (amount > 0) {
			jsonParams.put("amount", "" + amount);			
		} else {
			logDAndTrow("Amount need to be bigger then 0");
		}
		
		jsonParams.put("product", product);
		
		//optional
        if (deviceData != null && deviceData.isEmpty() == false) {
            jsonParams.put("deviceData", deviceData);
        }

        if (planCountryCode != null && planCountryCode.isEmpty() == false) {
            jsonParams.put("plan_country_code", planCountryCode);
        }
		return jsonParams;
	}


}
