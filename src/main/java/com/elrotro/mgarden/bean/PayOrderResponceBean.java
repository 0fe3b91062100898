/*
 * Extends the common result and description with two reply values: list, one string per goods item
 * the user now owns, and orderInfo, the order text for the payment SDK.
 */
package com.elrotro.mgarden.bean;

import java.util.List;

/** Reply of payAction_buyKernel.do: the goods the user now owns and the order for the pay SDK. */
public class PayOrderResponceBean extends BResponceBean {
    private List<String> list;
    private String orderInfo;

    public List<String> getList() {
        return list;
    }

    public void setList(List<String> list) {
        this.list = list;
    }

    public String getOrderInfo() {
        return orderInfo;
    }

    public void setOrderInfo(String orderInfo) {
        this.orderInfo = orderInfo;
    }
}
