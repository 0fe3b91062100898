/*
 * Maps the JSON text of an Alipay app-pay result onto a bean, so that only the response's msg has
 * to be read from it.
 */
package com.elrotro.mgarden.bean;

/** The "result" JSON that Alipay's PayTask.payV2 returns: {"alipay_trade_app_pay_response":{"msg":...}}. */
public class AliPaySyncRespBean {
    private AlipayTradeAppPayResponse alipay_trade_app_pay_response;

    public AlipayTradeAppPayResponse getAlipay_trade_app_pay_response() {
        return alipay_trade_app_pay_response;
    }

    public void setAlipay_trade_app_pay_response(AlipayTradeAppPayResponse alipay_trade_app_pay_response) {
        this.alipay_trade_app_pay_response = alipay_trade_app_pay_response;
    }

    public static class AlipayTradeAppPayResponse {
        /**
         * Only msg has a field here, so other keys in the response object are not carried by this
         * bean.
         */
        private String msg;

        public String getMsg() {
            return msg;
        }

        public void setMsg(String msg) {
            this.msg = msg;
        }
    }
}
