/*
 * Gson target for the product list, two levels deep: data is a list of named groups, and each
 * group has its own product list. Both levels read the JSON key data; the outer element type is
 * DataBeanX and the inner one DataBean.
 */
package com.dravoro.app.dreye.quiz.api.bean;

import java.util.List;

/** The user's products, grouped. */
public class ProductResp {
    private List<DataBeanX> data;

    public List<DataBeanX> getData() { return data; }

    public static class DataBeanX {
        private String name;
        private List<DataBean> data;

        public String getName() { return name; }
        public List<DataBean> getData() { return data; }

        /**
         * The only class in this answer with setters, so product entries can be changed after
         * parsing.
         */
        public static class DataBean {
            private String productName;
            private String productLicense;
            private String expireDate;

            public String getProductName() { return productName; }
            public void setProductName(String productName) { this.productName = productName; }
            public String getProductLicense() { return productLicense; }
            public void setProductLicense(String productLicense) { this.productLicense = productLicense; }
            public String getExpireDate() { return expireDate; }
            public void setExpireDate(String expireDate) { this.expireDate = expireDate; }
        }
    }
}
