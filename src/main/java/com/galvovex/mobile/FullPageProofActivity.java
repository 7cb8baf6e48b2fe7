/*
 * Lets the user pick a newspaper and opens DYLayoutListActivity for it, passing a yyyy-MM-dd date
 * string, the paper ID and the paper name. onCreate sets the date fields to today, or to tomorrow
 * after noon. It leaves the DatePicker disabled and starts PaperThread. The thread fills paperList
 * through dealGetPapers and then messages the handler on the main thread. The handler hides the
 * spinner, re-enables the picker and binds the list or shows a toast. The date fields, strDate and
 * paperList are shared between the picker callback, the worker thread, the handler and the
 * item-click listener.
 */
package com.galvovex.mobile;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galvovex.mobile.common.DaYangHelper;
import com.galvovex.mobile.common.HttpRequestInterface;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import com.galvovex.mobile.activity.BaseActivity;

/**
 * 全版样报
 */
public class FullPageProofActivity extends BaseActivity {

    private Context mContext;

    private TextView showDT,showItem;


    /**
     * mMonth is 0-based like Calendar.MONTH, so every place that formats it adds 1.
     */
    private int mYear;

    private int mMonth;

    private int mDay;

    private int mHour;

    private int mMinute;

    private DatePicker dPicker;

    private Calendar calendar;

    /**
     * Holds yyyy-MM-dd built by updateTime, and is sent to the next screen as "dateTime".
     */
    private String strDate;

    private Intent mIntentToPreview;

    private Bundle mBundleMsg;

    private static ListView myListView;


    private HttpRequestInterface oHttpRequest;

    private PaperAdapter adapter = null;

    ArrayList<Map<String, String>> paperList = null;


    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 获取窗口特征
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        // The requestWindowFeature call above must stay before setContentView, because Android
        // rejects window features requested after content is added.
        setContentView(R.layout.fullpageproof_view);

        mContext = getApplicationContext();
        oHttpRequest = new HttpRequestInterface();

        //初始化时间
        calendar = Calendar.getInstance();
        mYear = calendar.get(Calendar.YEAR);
        mMonth = calendar.get(Calendar.MONTH);
        mDay = calendar.get(Calendar.DAY_OF_MONTH);
        mHour = calendar.get(Calendar.HOUR_OF_DAY);
        mMinute = calendar.get(Calendar.MINUTE);

        // After noon the default date moves forward one day, wrapping month and year. For example,
        // 31 December at 14:00 becomes day 1, month 0, year + 1.
        changeDateTime(mYear, mMonth, mDay, mHour);

        showDT = (TextView) findViewById(R.id.showDT);
        showDT.setTextColor(Color.RED);
        updateTime();
        dPicker = (DatePicker) findViewById(R.id.dPicker);
        dPicker.init(mYear, mMonth, mDay, new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year,
                                      int monthOfYear, int dayOfMonth) {
                mYear = year;
                mMonth = monthOfYear;
                mDay = dayOfMonth;

                updateTime();
            }
        });
        // Stays disabled until the handler runs after the paper list has been fetched.
        dPicker.setEnabled(false);

        //添加报纸PaperList
        myListView = (ListView) findViewById(R.id.my_newsPager);
        myListView.setCacheColorHint(Color.TRANSPARENT);

        // Each row is a map from the list. Both "paperID" and "paperName" must be present,
        // otherwise toString on the null value throws NullPointerException.
        listener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showItem = (TextView) findViewById(R.id.show_nbsp);
                Map<Object, Object> paperInfo = (Map<Object, Object>) parent.getItemAtPosition(position);
                // Rebuilds strDate from the current picker fields so the extras carry the date
                // shown at the moment of the click.
                updateTime();
                mIntentToPreview = new Intent();
                mBundleMsg = new Bundle();
                mBundleMsg.putString("dateTime", strDate);
                mBundleMsg.putString("paperID", paperInfo.get("paperID").toString());
                mBundleMsg.putString("paperName", paperInfo.get("paperName").toString());
                mIntentToPreview.putExtras(mBundleMsg);

                mIntentToPreview.setClass(FullPageProofActivity.this, DYLayoutListActivity.class);
                startActivity(mIntentToPreview);
            }

        };
        myListView.setOnItemClickListener(listener);
        // 显示进度. The title bar's spinner is a view, so it is shown here on the main thread.
        setProgressBarIndeterminateVisibility(true);
        // Network work runs off the main thread; the handler finishes the UI update when it is
        // done.
        new PaperThread().start();
    }

    /**
     * Builds yyyy-MM-dd from the fields. For example, mMonth 2 and mDay 5 give "-03-05" after the
     * year.
     */
    private void updateTime() {
        strDate = new StringBuilder().append(mYear).append("-")
                .append(formatTime(mMonth + 1)).append("-")
                .append(formatTime(mDay)).toString();
    }

    /**
     * Zero-pads to two digits: 7 gives "07", and 12 stays "12".
     */
    private String formatTime(int time) {
        String timeStr = "";
        if (time < 10) {
            timeStr = "0" + String.valueOf(time);
        } else {
            timeStr = String.valueOf(time);
        }
        return timeStr;
    }

    /**
     * Acts only when hour >= 12. It writes the mDay, mMonth and mYear fields rather than the
     * parameters. Month end is taken from the calendar's actual maximum for the current month, and
     * the year wraps when month equals getMaximum(MONTH), which is 11 for the Gregorian calendar.
     */
    private void changeDateTime(int year, int month, int day, int hour) {
        if (hour >= 12) {
            if (day == calendar.getActualMaximum(Calendar.DAY_OF_MONTH)) {
                mDay = 1;
                if (month == calendar.getMaximum(Calendar.MONTH)) {
                    mMonth = 0;
                    mYear += 1;
                } else
                    mMonth += 1;
            } else
                mDay += 1;
        }
    }

    /**
     * Runs on PaperThread. The first entry is dropped when it has no "paperID" key, so only real
     * papers remain. The handler builds a fresh adapter before binding.
     */
    private void dealGetPapers() {
        paperList = DaYangHelper.getPagerList(mContext, oHttpRequest, getSharedPreferences("loginMsg",
                MODE_PRIVATE), true);

        if (paperList != null && !paperList.isEmpty() && !paperList.get(0).containsKey("paperID")) {
            paperList.remove(0);
        }
        adapter = new PaperAdapter(FullPageProofActivity.this, paperList);
    }

    class PaperAdapter extends ArrayAdapter<Map<String, String>> {
        private final LayoutInflater mInflater;

        public PaperAdapter(Context context, List<Map<String, String>> apps) {
            // Passes resource 0 because getView inflates dy_newpaper_list itself instead of
            // relying on the default layout.
            super(context, 0, apps);
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Map<String, String> mapInfo = getItem(position);
            // Reuses recycled rows and inflates only when no view is offered.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.dy_newpaper_list, parent, false);
            }
            TextView titleView = (TextView) convertView.findViewById(R.id.paper_item);
            //获取报纸名称
            if (mapInfo.containsKey("paperName")) {
                titleView.setText(mapInfo.get("paperName").toString());
            } else {
                titleView.setText("暂无报纸列表！");
            }

            return convertView;
        }
    }

    /**
     * Created during field initialisation on the main thread, so handleMessage runs there and may
     * touch views. The message code is not inspected.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            dPicker.setEnabled(true);
            // 取消进度显示
            setProgressBarIndeterminateVisibility(false);
            // An empty or null result shows a toast and leaves the list without an adapter.
            if (paperList == null || paperList.size() == 0) {
                Toast.makeText(mContext, "没有报纸信息！", Toast.LENGTH_SHORT).show();
            } else {
                adapter = new PaperAdapter(FullPageProofActivity.this,
                        paperList);
                myListView.setAdapter(adapter);
            }
        }

    };

    class PaperThread extends Thread {

        @Override
        public void run() {
            dealGetPapers();
            // Sent only after dealGetPapers returns, so paperList is already assigned when the
            // handler reads it.
            handler.sendEmptyMessage(1);
        }
    }

    private AdapterView.OnItemSelectedListener listenerSelect;

    private AdapterView.OnItemClickListener listener;

    private AdapterView.OnItemLongClickListener listenerLong;

}
