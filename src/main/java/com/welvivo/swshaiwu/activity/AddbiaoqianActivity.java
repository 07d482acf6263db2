/*
 * Lets the user edit and reorder a list of tag strings and hands the result back to the caller.
 * The list arrives in the "biaoqians" extra, is wrapped by AddBiaoqianAdapter and shown in a
 * vertical RecyclerView. An ItemTouchHelper built on that same adapter handles drags, which the
 * adapter starts through the drag listener given to it. Confirming returns the adapter's current
 * items under the same extra key with RESULT_OK, while the back button finishes with no result
 * set.
 */
package com.welvivo.swshaiwu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvivo.swshaiwu.R;
import com.welvivo.swshaiwu.adapter.AddBiaoqianAdapter;
import com.welvivo.swshaiwu.instrumentation.BaseActivity;
import com.welvivo.swshaiwu.view.itemtouchhelper.OnStartDragListener;
import com.welvivo.swshaiwu.view.itemtouchhelper.SimpleItemTouchHelperCallback;

import java.util.ArrayList;

public class AddbiaoqianActivity extends BaseActivity {
    private ImageView iv_back;
    private TextView tv_queding;
    private RecyclerView rv_addbiaoqian;

    private ArrayList<String> biaoqians=new ArrayList<>();
    private AddBiaoqianAdapter adapter;

    private ItemTouchHelper mItemTouchHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addbiaoqian);
        setTintEnable();

        initData();
        // initData must run first so that the adapter is built on the caller's list rather than
        // the empty default.
        initView();
    }

    private void initData(){
        try {
            // If this throws, the exception is only printed and the empty list created at the
            // field stays in place.
            biaoqians = getIntent().getStringArrayListExtra("biaoqians");
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void initView(){
        iv_back = (ImageView) findViewById(R.id.iv_back);
        tv_queding = (TextView) findViewById(R.id.tv_queding);
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tv_queding.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent();
                // The result is read back through adapter.getItems(), not from the biaoqians
                // field.
                intent.putExtra("biaoqians", adapter.getItems());
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        rv_addbiaoqian = (RecyclerView) findViewById(R.id.rv_addbiaoqian);
        adapter=new AddBiaoqianAdapter(this, biaoqians, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Scrolls to the last row, index getItemCount() - 1; with 5 items that is position
                // 4.
                rv_addbiaoqian.scrollToPosition(adapter.getItemCount()-1);
            }
        }, new OnStartDragListener() {
            @Override
            public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
                // mItemTouchHelper is only assigned further down in initView, but this callback
                // runs later, on a user drag, after initView has finished.
                mItemTouchHelper.startDrag(viewHolder);
            }
        });
        rv_addbiaoqian.setHasFixedSize(true);
        rv_addbiaoqian.setAdapter(adapter);
        rv_addbiaoqian.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallback(adapter);
        mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(rv_addbiaoqian);
    }
}
