/*
 * Lists the user's licensed products grouped under headings. onCreate requests the products for
 * the stored USER_ID. Only a successful reply with a body is stored and builds the view, which
 * flattens the groups into one list of header and product rows. The adapter tells the two row
 * kinds apart by matching names against groupkey: it disables header rows and gives them a
 * separate layout. A failed request leaves the list with no adapter.
 */
package com.dravoro.app.dreye.quiz;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.dravoro.app.dreye.quiz.api.Api;
import com.dravoro.app.dreye.quiz.api.bean.ProductResp;
import com.blankj.utilcode.util.SPUtils;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProductInformation extends Activity {

    private ListView listview;
    /**
     * Flat rows in display order, each group's header row followed by its products; null until
     * initData runs.
     */
    private List<ProductResp.DataBeanX.DataBean> list = null;
    private ProductResp mProductInfo;
    /**
     * Holds each header's tagged name so the adapter can recognise header rows in list.
     */
    private List<String> groupkey = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.product_information);

        getUserProduct();
        initTitleBar();
    }

    /**
     * 初始化标题栏
     */
    private void initTitleBar() {
        TextView b = findViewById(R.id.bt_return);
        b.setOnClickListener( view -> finish() );
    }

    private void initView() {
        listview = findViewById(R.id.product_list);
        initData();
        // Set after initData so that getCount sees the filled list.
        listview.setAdapter(new MyAdapter());
    }


    private void getUserProduct() {
        Api.call().getUserProduct(SPUtils.getInstance().getString("USER_ID")).enqueue(new Callback<ProductResp>() {
            @Override
            public void onResponse(@NonNull Call<ProductResp> call, @NonNull Response<ProductResp> response) {
                if (!response.isSuccessful() || response.body() == null) return;

                mProductInfo = response.body();
                // The view is built only now, because initData reads mProductInfo, which is null
                // until a reply arrives.
                initView();
            }

            @Override
            public void onFailure(@NonNull Call<ProductResp> call, @NonNull Throwable t) {

            }
        });
    }


    public void initData() {
        list = new ArrayList<ProductResp.DataBeanX.DataBean>();

        // For groups A with products a1, a2 and B with b1, this yields list [title:A, a1, a2,
        // title:B, b1] and groupkey [title:A, title:B].
        for (int i=0; i<mProductInfo.getData().size(); i++) {
            //初始化分组listview
            groupkey.add("title:" + mProductInfo.getData().get(i).getName());

            // A synthetic header row: its name carries the "title:" tag, and its license and date
            // are blank because header rows show neither.
            ProductResp.DataBeanX.DataBean it = new ProductResp.DataBeanX.DataBean();
            it.setProductName("title:"+mProductInfo.getData().get(i).getName());
            it.setProductLicense("");
            it.setExpireDate("");
            list.add(it);
            //添加该分组下的产品
            list.addAll(mProductInfo.getData().get(i).getData());
        }
    }


    private class MyAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        //控制listview不可选项
        @Override
        public boolean isEnabled(int position) {
            // Only the name is compared, so a product whose name exactly equals a tagged header
            // name is also disabled.
            String tag = ((ProductResp.DataBeanX.DataBean)getItem(position)).getProductName();
            if (groupkey.contains(tag)) {
                return false;
            }
            return super.isEnabled(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Every call inflates a fresh view and ignores convertView, so a recycled row of the
            // other kind never keeps the wrong layout.
            if (groupkey.contains(((ProductResp.DataBeanX.DataBean)getItem(position)).getProductName())) {
                convertView = LayoutInflater.from(getApplicationContext()).inflate(
                        R.layout.product_title_item, null);
                TextView tv = convertView
                        .findViewById(R.id.product_title);
                // substring(6) drops the six-character "title:" tag, so "title:A" shows as "A".
                tv.setText(  ((ProductResp.DataBeanX.DataBean)getItem(position)).getProductName().substring(6) );
            } else {
                convertView = LayoutInflater.from(getApplicationContext()).inflate(
                        R.layout.product_item, null);
                TextView product_name = convertView
                        .findViewById(R.id.product_name);
                product_name.setText(((ProductResp.DataBeanX.DataBean)getItem(position)).getProductName());

                TextView product_serial = convertView
                        .findViewById(R.id.product_serial);
                product_serial.setText(((ProductResp.DataBeanX.DataBean)getItem(position)).getProductLicense());

                TextView product_date = convertView
                        .findViewById(R.id.product_date);
                product_date.setText(((ProductResp.DataBeanX.DataBean)getItem(position)).getExpireDate());
            }
            return convertView;
        }
    }

}
