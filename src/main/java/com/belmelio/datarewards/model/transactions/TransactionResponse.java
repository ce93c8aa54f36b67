/*
 * Gson-mapped page of transactions, with the current page index, the page count and the balance in
 * integer and float form. Getters box the primitive fields into wrappers, and setters unbox their
 * wrapper arguments.
 */
package com.belmelio.datarewards.model.transactions;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.belmelio.datarewards.model.BaseModel;

import java.util.ArrayList;
import java.util.List;

public class TransactionResponse extends BaseModel {


    @SerializedName("currentPage")
    @Expose
    private int currentPage;
    @SerializedName("pages")
    @Expose
    private int pages;
    @SerializedName("data")
    @Expose
    private List<TransactionData> data = new ArrayList<TransactionData>();
    @SerializedName("balance")
    @Expose
    private long balance;
    @SerializedName("balance_float")
    @Expose
    private float balance_float;

    public Long getBalance() {
        return balance;
    }

    public Float getBalanceFloat() {
        return balance_float;
    }

    public Integer getCurrentPage() {
        return currentPage;
    }

    public List<TransactionData> getData() {
        return data;
    }

    public Integer getPages() {
        return pages;
    }

    /**
     * Unboxing means a null argument here, or in any other wrapper setter, throws
     * NullPointerException.
     */
    public void setBalance(Long balance) {
        this.balance = balance;
    }

    public void setBalanceFloat(Float balance_float) {
        this.balance_float = balance_float;
    }

    public void setCurrentPage(Integer currentPage) {
        this.currentPage = currentPage;
    }

    public void setData(List<TransactionData> data) {
        this.data = data;
    }

    public void setPages(Integer pages) {
        this.pages = pages;
    }
}
