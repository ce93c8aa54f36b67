/*
 * Holds the body of a server message: action and type, contact values (co, cn, un, contact_ids),
 * balance and purchase values, plan and minute counts, and call details such as caller, host,
 * codecs and a video flag. ServerMessage fills it through its setters when it builds contact,
 * purchase and share messages. Several fields have getters but no setters, so code outside this
 * class never assigns them directly.
 */
package com.ba.mobile.android.primo.api.server.message;

import com.ba.mobile.android.primo.api.account2.ProductInfo;

import java.util.List;

public class ContactUpdateBody {
	private String action;
	private String co;
	private String type;

	private String txt;
	private String cn;
	private String un;
	/**
	 * Defaults to false. ServerMessage sets it to true for a contact ref that has no contact id.
	 */
	private boolean sendToServer=false;
	private String bal; //balance
    private String giftcr;
    private String intlmin;
	private String name;
	private String token; //purchase token
    /**
     * ServerMessage's purchase constructor stores the user name it is given in this field.
     */
    private String product;
	/**
	 * ServerMessage's share constructor stores the caller's list here as given.
	 */
	private List<String> contact_ids;

    private String free_minutes;
    private String plan_minutes;
    private ProductInfo current_plan;

    private String caller;
    private String host;
    private String pickup;
    private String codecs;
    private String direct_dial_in;
    /**
     * A boxed Long, so it stays null when no expiry is set rather than reading as 0.
     */
    private Long did_expires;
    /**
     * Kept as a string; isVideo turns it into a boolean.
     */
    private String isvideo;
    /**
     * Set from the ISO3 country code passed to ServerMessage's purchase constructor.
     */
    private String planCountryCode;

    private String username;

    public String getUsername() {
        return username;
    }

    public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

    public String getCo() {
        return co;
    }

    public void setCo(String co) {
        this.co = co;
    }

    public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

    public String getTxt() {
        return txt;
    }

    public void setTxt(String txt) {
        this.txt = txt;
    }

    public String getCn() {
		return cn;
	}

	public void setCn(String cn) {
		this.cn = cn;
	}

	public String getUn() {
		return un;
	}

	public String getBal() {
		return bal;
	}

	public void setBal(String bal) {
		this.bal = bal;
	}

    public String getGiftcr() {
        return giftcr;
    }

    public String getIntlmin() {
        return intlmin;
    }

    public boolean isSendToServer() {
		return sendToServer;
	}

	public void setSendToServer(boolean sendToServer) {
		this.sendToServer = sendToServer;
	}

	public String getName() {
		return name;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public List<String> getContact_ids() {
		return contact_ids;
	}

	public void setContact_ids(List<String> contact_ids) {
		this.contact_ids = contact_ids;
	}

    public ProductInfo getCurrent_plan() {
        return current_plan;
    }

    public String getFree_minutes() {
        return free_minutes;
    }

    public String getPlan_minutes() {
        return plan_minutes;
    }

    public String getCaller() {
        return caller;
    }

    public String getHost() {
        return host;
    }

    public String getPickup() {
        return pickup;
    }

    public String getCodecs() {
        return codecs;
    }

    public String getDirect_dial_in() {
        return direct_dial_in;
    }

    public Long getDid_expires() {
        return did_expires;
    }

    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    /**
     * True only for "1", in any case. Null, "0" or "true" all give false.
     */
    public boolean isVideo() {
        if(isvideo!=null && isvideo.equalsIgnoreCase("1"))
            return true;
        else
            return false;
    }

    public String getPlanCountryCode() {
        return planCountryCode;
    }

    public void setPlanCountryCode(String planCountryCode) {
        this.planCountryCode = planCountryCode;
    }
}
