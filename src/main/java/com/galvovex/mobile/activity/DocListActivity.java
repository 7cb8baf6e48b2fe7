/*
 * Shows the documents stored in a content provider as a checkable list, split into two tabs by
 * TEXT_STATUS 0 and 1, which the two title buttons switch between. CheckAdapter builds each row
 * from the shared cursor field, and ticking a checkbox adds that ID to draftSet or submitSet,
 * depending on the tab shown at that moment. The options menu offers bulk delete or cancel while
 * the current tab's set is non-empty, and otherwise the operations configured in XML. A row's
 * context menu records thisTextID and thisMediaID for submit, edit or delete. Submit and delete
 * run on worker threads that report through Handlers, which dismiss the shared dialog and requery
 * the list.
 */
package com.galvovex.mobile.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.galvovex.mobile.R;
import com.galvovex.mobile.bean.Image;
import com.galvovex.mobile.common.DocHelper;
import com.galvovex.mobile.common.InfoHelper;
import com.galvovex.mobile.common.XmlParseUtils;
import com.galvovex.mobile.provider.NewsColumn;
import com.galvovex.mobile.provider.TextProvider;
import com.galvovex.mobile.view.TextButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * @description 离线稿件编辑界面
 */
public class DocListActivity extends BaseActivity {
    /**
     * Static reference to the most recently created instance, set in onCreate and used as the
     * context for dialogs and for the operateStart, userChange and exit calls.
     */
    public static DocListActivity instance;
    /**
     * Passed to startActivityForResult when a row is opened in the document viewer;
     * onActivityResult matches it to take the returned ID out of both selection sets.
     */
    private static final int REQUEST_CODE_VIEW = 201;
    /**
     * Bulk-action item IDs 0 and 1 overlap the list indexes that initMenu uses as item IDs, so
     * onOptionsItemSelected picks the meaning from the selection state rather than from the ID.
     */
    private static final int OPTIONSMENU0 = 0;
    private static final int OPTIONSMENU1 = 1;
    /**
     * Context menu item IDs start at 1: submit, edit, delete.
     */
    private static final int CONTEXTITEM0 = 1;
    private static final int CONTEXTITEM1 = 2;
    private static final int CONTEXTITEM2 = 3;
    private static BaseAdapter adapter;
    private static TextButton leftButton;
    private static TextButton rightButton;
    private static ListView listView;
    private static GridView toolbarGrid;
    /**
     * Shared between the UI thread and the worker threads; each caller replaces it before starting
     * a thread, and each handler dismisses it when set.
     */
    private static ProgressDialog dialog = null;
    /**
     * Replaced by every setAdapter and updateListView call; CheckAdapter reads this field
     * directly, so assigning a new cursor and then notifying the adapter makes the list show the
     * new query.
     */
    private Cursor cursor;
    /**
     * Filled by initMenu; dealDocNoSelected indexes it with the menu item ID.
     */
    private ArrayList<HashMap<String, String>> menuopList = null;

    /**
     * IDs of checked rows in tab 0; submitSet holds those in tab 1. Both survive tab switches, but
     * the checkbox, menu and delete code only touches the set of the current tab.
     */
    private HashSet<Long> draftSet = new HashSet<Long>();
    private HashSet<Long> submitSet = new HashSet<Long>();
    /**
     * Current tab, 0 or 1; it selects the query filter and which selection set is used.
     */
    private int thisStatus = 0;
    /**
     * Set when a row's context menu opens; submit, edit and single delete act on this ID and
     * thisMediaID.
     */
    private long thisTextID = 0;
    private int thisMediaID = 0;
    /**
     * Read from preferences with default 1 and passed to XmlParseUtils to filter the toolbar and
     * menu entries.
     */
    private int serverType = 0;

    /**
     * True only when the launching intent carries AppLayoutType > 0; it enables the toolbar, the
     * configured menu when nothing is checked, the list background and white titles.
     */
    private boolean isListLayout = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        mContext = getApplicationContext();
        loginMsg = getSharedPreferences("loginMsg", Context.MODE_PRIVATE);
        activityMgr = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        Intent intent = getIntent();
        // Defaults the data URI so that queries and the IDs appended to it work when the caller
        // supplies none.
        if (intent.getData() == null) {
            intent.setData(TextProvider.CONTENT_URI);// 设置数据存储的类型
        }
        serverType = loginMsg.getInt("serverType", 1);
        Bundle bundle = intent.getExtras();
        // getInt returns 0 for a missing key, so an absent extra leaves the list layout off.
        if (bundle != null && bundle.getInt("AppLayoutType") > 0)
            isListLayout = true;
        // Both branches inflate the same layout; they differ only in whether the toolbar grid is
        // filled and shown or hidden.
        if (isListLayout) {
            setContentView(R.layout.main);
            setTitle(getString(R.string.app_default_title));
            initToolbar();
        } else {
            setContentView(R.layout.main);
            toolbarGrid = (GridView) findViewById(R.id.MainToolBar);// 获得
            toolbarGrid.setVisibility(View.GONE);
        }
        // The list must be set up first because setAdapter creates the adapter that the
        // title-button listeners later notify through updateListView.
        initListView();
        initTitleButton();
        if (isListLayout)
            netWorkCheck(mContext);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Requeries on every resume so that changes made in the editor or viewer activities
        // appear.
        updateListView();
    }

    private void initListView() {
        listView = (ListView) findViewById(R.id.ListView_catalog);
        if (isListLayout) {
            listView.setBackgroundResource(R.drawable.main_background);
        } else {
            listView.setDivider(mContext.getResources().getDrawable(R.drawable.divider_horizontal_timeline));
            listView.setDividerHeight(2);
        }
        // A cache color hint of 0 (transparent) keeps the background drawable visible while the
        // list scrolls.
        listView.setCacheColorHint(0);
        setAdapter(listView, thisStatus);
    }

    private void setAdapter(ListView listView, int textStatus) {
        // The initial query also hides rows with TEXT_FLAG 1; for example, status 0 gives
        // "TEXT_STATUS = 0 AND TEXT_FLAG!=1", newest first.
        String selection = "TEXT_STATUS = " + textStatus + " AND TEXT_FLAG!=1";
        String order = "DATE_LASTMODIFIED desc";
        // managedQuery ties the cursor to the activity lifecycle; the cursor must be assigned
        // before the adapter, which reads it in getCount.
        cursor = managedQuery(getIntent().getData(), NewsColumn.PROJECTION_TEXT, selection, null, order);
        adapter = new CheckAdapter(this);
        listView.setAdapter(adapter);
    }

    private void initTitleButton() {
        leftButton = (TextButton) findViewById(R.id.button_left);// 靠左
        rightButton = (TextButton) findViewById(R.id.button_right);// 靠右

        /** 计算不同分辨率的实际宽度 */
        WindowManager windowManager = getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        // Each button gets half of the longer screen side; for example, 480x800 in portrait gives
        // 800 / 2 = 400, and landscape 800x480 also gives 400.
        int screenWidth = display.getWidth();
        int screenHeight = display.getHeight();
        int theWidth = 0;
        if (screenWidth < screenHeight)
            theWidth = screenHeight / 2;
        else
            theWidth = screenWidth / 2;

        leftButton.setWidth(theWidth);
        rightButton.setWidth(theWidth);
        // The left button starts disabled because thisStatus starts at 0; the disabled button
        // marks the tab being shown.
        leftButton.setEnabled(false);
        leftButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                leftButton.setEnabled(false);
                rightButton.setEnabled(true);
                // Switches to tab 0 and requeries; the checked IDs of both tabs stay in their
                // sets.
                thisStatus = 0;
                updateListView();
            }
        });

        rightButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirror of the left button: tab 1 becomes current and the left button is
                // re-enabled.
                rightButton.setEnabled(false);
                leftButton.setEnabled(true);
                thisStatus = 1;
                updateListView();
            }
        });
    }

    /**
     * 绘制主界面布局列表
     * 
     * @param toolbarList
     */
    private BaseAdapter getAdapter(ArrayList<HashMap<String, String>> toolbarList) {
        // Turns each entry's icon name into a resource ID through InfoHelper and pairs it with the
        // title, so that SimpleAdapter can bind them to item_image and item_text.
        ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
        for (int i = 0; i < toolbarList.size(); i++) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("itemImage", InfoHelper.getResID(mContext, toolbarList.get(i).get("icon")));// 加入图片
            map.put("itemText", toolbarList.get(i).get("title"));// 加入标题
            data.add(map);
        }
        SimpleAdapter simpleAdapter = new SimpleAdapter(this, data, R.layout.toolbar_item, new String[] { "itemImage",
                "itemText" }, new int[] { R.id.item_image, R.id.item_text });
        return simpleAdapter;
    }

    /**
     * 初始化主界面工具条
     */
    private void initToolbar() {
        // Entries come from R.xml.list_toolbar, filtered by the "operate" element and serverType;
        // each map supplies the name, activity, icon and title keys read below.
        final ArrayList<HashMap<String, String>> toolbarList = XmlParseUtils.getList(mContext, R.xml.list_toolbar,
                "operate", serverType);
        final int counter = toolbarList.size();
        // With no entries the grid is neither looked up nor configured here.
        if (counter > 0) {
            toolbarGrid = (GridView) findViewById(R.id.MainToolBar);// 获得
            toolbarGrid.setVisibility(View.VISIBLE);
            // One column per entry puts the whole toolbar in a single row.
            toolbarGrid.setNumColumns(counter);// 设置每行列数
            toolbarGrid.setGravity(Gravity.CENTER);// 位置居中
            toolbarGrid.setVerticalSpacing(0);// 垂直间隔
            toolbarGrid.setHorizontalSpacing(0);// 水平间隔
            toolbarGrid.setPadding(0, 0, 0, 0);
            toolbarGrid.setAdapter(getAdapter(toolbarList));
            toolbarGrid.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    String operateName = toolbarList.get(position).get("name");
                    String activityClazz = toolbarList.get(position).get("activity");
                    // "docLib" returns to tab 0 in place, like the left button; any other entry is
                    // started through operateStart with its configured activity class.
                    if ("docLib".equals(operateName)) {
                        leftButton.setEnabled(false);
                        rightButton.setEnabled(true);
                        thisStatus = 0;
                        updateListView();
                    } else {
                        operateStart(instance, activityClazz, operateName);
                    }
                }
            });
        }
    }

    /**
     * 初始化功能菜单
     * 
     * @param menu
     */
    private void initMenu(Menu menu) {
        // Each item's ID is its list index and its order is index + 1; dealDocNoSelected relies on
        // the ID being the index.
        menuopList = XmlParseUtils.getList(mContext, R.xml.list_menu, "operate", serverType);
        int counter = menuopList.size();
        if (counter > 0) {
            for (int i = 0; i < counter; i++) {
                menu.add(0, i, i + 1, menuopList.get(i).get("title")).setIcon(
                        InfoHelper.getResID(mContext, menuopList.get(i).get("icon")));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Rebuilt on every display because the contents depend on the current selection.
        menu.clear();
        // 设置功能菜单
        if (draftSet.size() == 0 && submitSet.size() == 0) {
            if (isListLayout)
                initMenu(menu);
        } else {
            if (thisStatus == 0) {
                if (draftSet.size() != 0) {
                    menu.add(0, OPTIONSMENU0, 1, getString(R.string.menu_checked_delete)).setIcon(
                            android.R.drawable.ic_menu_delete);
                    menu.add(0, OPTIONSMENU1, 2, getString(R.string.menu_checked_select_cancel)).setIcon(
                            android.R.drawable.ic_menu_agenda);
                } else {
                    initMenu(menu);
                }
            } else {
                if (submitSet.size() != 0) {
                    menu.add(0, OPTIONSMENU0, 1, getString(R.string.menu_checked_delete)).setIcon(
                            android.R.drawable.ic_menu_delete);
                    menu.add(0, OPTIONSMENU1, 2, getString(R.string.menu_checked_select_cancel)).setIcon(
                            android.R.drawable.ic_menu_agenda);
                } else {
                    initMenu(menu);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * 功能菜单选择处理
     * 
     * @param itemID
     */
    private void dealDocNoSelected(int itemID) {
        // The item ID is the list index; userChange, about and exit are handled here, and any
        // other name launches its configured activity.
        String menuName = menuopList.get(itemID).get("name");
        if (menuName.equals("userChange")) {
            userChange(instance);
        } else if (menuName.equals("about")) {
            about();
        } else if (menuName.equals("exit")) {
            exit(instance);
        } else {
            String operateName = menuopList.get(itemID).get("name");
            String activityClazz = menuopList.get(itemID).get("activity");
            operateStart(instance, activityClazz, operateName);// 启动处理
        }
    }

    private void dealDocSelected(int textStatus, int itemID) {
        switch (itemID) {
        case OPTIONSMENU0:
            // This path is only reached while the current tab's set is non-empty, so DeleteThread
            // gets a count of at least 1 and docsDelete takes its multi-delete branch.
            dialog = ProgressDialog.show(instance, "", "删除中...", true, true);
            if (textStatus == 0) {
                Thread thread = new Thread(new DeleteThread(draftSet.size()));
                thread.start();
            } else {
                Thread thread = new Thread(new DeleteThread(submitSet.size()));
                thread.start();
            }

            break;
        case OPTIONSMENU1:
            if (textStatus == 0) {
                // Cancel clears only the current tab's set; the requery redraws the rows, so their
                // checkboxes come back unchecked.
                draftSet.clear();
            } else {
                submitSet.clear();
            }
            updateListView();
            break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // True exactly when the current tab's set is empty (the first clause is implied by the
        // other two), matching onPrepareOptionsMenu so that the item ID is read the same way the
        // menu was built.
        if (((submitSet.size() == 0) && (draftSet.size() == 0))
                || ((submitSet.size() == 0) && (thisStatus == 1))
                || ((draftSet.size() == 0) && (thisStatus == 0))) {
            dealDocNoSelected(item.getItemId());
        } else {
            dealDocSelected(thisStatus, item.getItemId());
        }
        return super.onOptionsItemSelected(item);
    }

    private void docEdit() {
        // The target URI is the list's data URI plus thisTextID; media 0 opens the text editor, 1
        // the image editor, and any other value the multimedia editor.
        Uri uri = ContentUris.withAppendedId(getIntent().getData(), thisTextID);
        if (thisMediaID == 0) {// 文档编辑界面
            startActivity(new Intent(Intent.ACTION_EDIT, uri));
        } else if (thisMediaID == 1) {// 图片编辑界面
            Intent intent = new Intent();
            intent.setAction("com.galvovex.action.EDIT_IMAGE");
            intent.setType("vnd.android.cursor.item/vnd.founder.text");
            intent.setData(uri);
            startActivity(intent);
        } else {// 视频、音频编辑界面
            Intent intent = new Intent();
            intent.setAction("com.galvovex.action.EDIT_MULTIMEDIA");
            intent.setType("vnd.android.cursor.item/vnd.founder.text");
            intent.setData(uri);
            startActivity(intent);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case CONTEXTITEM0:
            boolean isCaiJi;
            // The first element of getServerType() is parsed with Integer.parseInt, which throws
            // NumberFormatException on non-numeric text; a value of 1 sets isCaiJi.
            int iServerType = Integer.parseInt(getServerType()[0]);
            if (1 == iServerType) {
                isCaiJi = true;
            } else {
                isCaiJi = false;
            }
            // When submitCheck returns true, a horizontal progress dialog is shown and the upload
            // runs on a worker thread; otherwise the document is opened in its editor instead.
            if (DocHelper.submitCheck(mContext, thisTextID, thisMediaID, isCaiJi)) {// 是否需要上传资源文件
                dialog = new ProgressDialog(instance);
                dialog.setTitle("提交中...");
                dialog.setProgress(0);
                dialog.setCancelable(true);
                dialog.setIndeterminate(false);
                dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                dialog.show();

                Thread thread = new Thread(new UploadThread());
                thread.start();
            } else {
                docEdit();
            }
            break;
        case CONTEXTITEM1:
            docEdit();
            break;
        case CONTEXTITEM2:
            dialog = ProgressDialog.show(instance, "", "删除中...", true, true);
            // A count of 0 makes docsDelete delete only thisTextID.
            Thread thread = new Thread(new DeleteThread(0));
            thread.start();
            break;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
            case REQUEST_CODE_VIEW:
                // The viewer returns the document's textID in its extras; it is removed from both
                // sets so that no checked state remains for it.
                final long textID = data.getExtras().getLong("textID");
                draftSet.remove(textID);
                submitSet.remove(textID);
                break;
            }
        }
    }

    /**
     * Opens LoginActivity and finishes this screen when any of userName, password or serverIP is
     * missing from the preferences.
     */
    protected void loginCheck() {
        if (!loginMsg.contains("userName") || !loginMsg.contains("password") || !loginMsg.contains("serverIP")) {
            Intent intentLogin = new Intent();
            intentLogin.setClass(mContext, LoginActivity.class);
            startActivity(intentLogin);
            finish();
        }
    }

    private int docSubmit() {
        int iServerType = Integer.parseInt(getServerType()[0]);
        // isType2 is true only for server type 2; DocHelper.submit receives it along with the
        // shared dialog.
        boolean isType2 = (2 == iServerType) ? true : false;
        int result = DocHelper.submit(mContext, loginMsg, thisTextID, dialog, isType2);
        if (DocHelper.isSuccess(result)) {
            // Submit is offered only in tab 0, so success removes the ID from draftSet alone.
            draftSet.remove(thisTextID);// 从“草稿箱稿件集合”删除已提交稿件ID
        }
        return result;
    }

    /**
     * Runs on DeleteThread. A count of 0 deletes the context-menu document and drops it from the
     * current tab's set; any other count deletes every ID in the current tab's set and then clears
     * that set.
     */
    private void docsDelete(int number) {
        if (number == 0) { // 单选稿件
            DocHelper.delete(mContext, thisTextID);
            if (thisStatus == 0) {// 删除草稿箱稿件
                draftSet.remove(thisTextID);
            } else {
                submitSet.remove(thisTextID);
            }
        } else { // 多选稿件
            if (thisStatus == 0) {
                Iterator<Long> it = draftSet.iterator();
                while (it.hasNext()) {// 删除"已选择的编辑稿件"中的全部稿件
                    final long textID = it.next();
                    DocHelper.delete(mContext, textID);
                }
                draftSet.clear();// 清空"已选择的编辑稿件"集合
            } else {
                Iterator<Long> it = submitSet.iterator();
                while (it.hasNext()) {// 删除"已选择的编辑稿件"中的全部稿件
                    final long textID = it.next();
                    DocHelper.delete(mContext, textID);
                }
                submitSet.clear();// 清空"已选择的编辑稿件"集合
            }
        }
    }

    /**
     * Written by DeleteThread and by deleteHandler.
     */
    private boolean deleteSuccess = false;
    // 线程通信
    Handler uploadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (dialog != null) {
                dialog.dismiss();
            }
            // The result code is interpreted by DocHelper; only success requeries, and both
            // outcomes show getSuccessInfo's text.
            final int result = msg.getData().getInt("result");
            if (DocHelper.isSuccess(result)) {
                updateListView();
                Toast.makeText(mContext, DocHelper.getSuccessInfo(result), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(mContext, DocHelper.getSuccessInfo(result), Toast.LENGTH_SHORT).show();
            }
        }
    };

    Handler deleteHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (dialog != null) {
                dialog.dismiss();
            }
            // Takes the flag from the message, overwriting the shared field.
            deleteSuccess = msg.getData().getBoolean("deleteSuccess");
            if (deleteSuccess) {
                updateListView();
                Toast.makeText(mContext, "删除成功。", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(mContext, "删除失败！", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Submits on a worker thread, advances the progress bar by 1, then posts the result to
     * uploadHandler 500 ms later.
     */
    class UploadThread implements Runnable {
        @Override
        public void run() {
            final int result = docSubmit();
            dialog.incrementProgressBy(1);

            Message message = new Message();
            Bundle bundle = new Bundle();
            bundle.putInt("result", result);
            message.setData(bundle);
            uploadHandler.sendMessageDelayed(message, 500);
        }
    }

    /**
     * number is passed straight to docsDelete: 0 means the single context-menu document, and any
     * other value means the whole set of the current tab.
     */
    class DeleteThread implements Runnable {
        private int number = 0;

        public DeleteThread(int number) {// 0 代表 单选
            this.number = number;
        }

        @Override
        public void run() {
            // Set to true before deleting; docsDelete does not change it, so the message carries
            // true.
            deleteSuccess = true;
            docsDelete(number);
            if (deleteSuccess) {
                dialog.dismiss();
            }

            Message message = new Message();
            Bundle bundle = new Bundle();
            bundle.putBoolean("deleteSuccess", deleteSuccess);
            message.setData(bundle);
            deleteHandler.sendMessage(message);
        }
    }

    private void updateListView() {
        // Requeries with only the TEXT_STATUS filter and replaces the cursor field;
        // notifyDataSetChanged then makes getCount and getView read the new cursor.
        String selection = "TEXT_STATUS = " + thisStatus;
        String order = "DATE_LASTMODIFIED desc";
        cursor = managedQuery(getIntent().getData(), NewsColumn.PROJECTION_TEXT, selection, null, order);
        adapter.notifyDataSetChanged();
    }

    /** 类说明:创建自己需要的 BaseAdapter 对象 */
    class CheckAdapter extends BaseAdapter {
        Activity activity;

        public CheckAdapter(Activity activity) {
            this.activity = activity;
        }

        @Override
        public int getCount() {
            // The row count comes from whichever cursor is current.
            return cursor.getCount();
        }

        @Override
        public Object getItem(int arg0) {
            // Position doubles as both item and ID; the row data is read from the cursor in
            // getView.
            return arg0;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each call builds a new row and ignores convertView.
            cursor.moveToPosition(position);
            // moveToPosition must come before these reads; the column indexes come from NewsColumn
            // to match PROJECTION_TEXT.
            final long textID = cursor.getLong(NewsColumn._ID_TEXT);
            long imageID = cursor.getLong(NewsColumn.IMAGE_ID_COLUMN);
            final int mediaID = cursor.getInt(NewsColumn.TEXT_MEDIAID_COLUMN);
            final int textFlag = cursor.getInt(NewsColumn.TEXT_FLAG_COLUMN);
            final String textTitle = cursor.getString(NewsColumn.TEXT_TITLE_COLUMN);
            LinearLayout linearLayout = new LinearLayout(activity);
            linearLayout.setGravity(Gravity.CENTER_VERTICAL);
            CheckBox ckb = new CheckBox(activity);
            // The initial checked state comes from the current tab's set and is applied before the
            // listener is attached, so restoring it fires no callback.
            if (thisStatus == 0) {
                if (draftSet.contains(textID)) {
                    ckb.setChecked(true);
                }
            } else {
                if (submitSet.contains(textID)) {
                    ckb.setChecked(true);
                }
            }
            // Uses the captured textID and the tab current at the time of the toggle to add the ID
            // to that tab's set or remove it.
            ckb.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        if (thisStatus == 0) {
                            draftSet.add(textID);
                        } else {
                            submitSet.add(textID);
                        }
                    } else {
                        if (thisStatus == 0) {
                            draftSet.remove(textID);
                        } else {
                            submitSet.remove(textID);
                        }
                    }
                }
            });
            ckb.setGravity(Gravity.RIGHT);
            ckb.setButtonDrawable(R.drawable.checkbox);// 设置CheckBox样式
            ckb.setBackgroundResource(R.drawable.checkbox_background);
            linearLayout.addView(ckb);

            // Rows with TEXT_FLAG 1 open with ACTION_VIEW on this list's URI; other rows open a
            // fixed textlib URI for a result, so onActivityResult can drop the ID from the
            // selection.
            linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (textFlag == 1) {
                        Uri uri = ContentUris.withAppendedId(getIntent().getData(), textID);
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    } else {
                        Uri uri = Uri.parse("content://com.galvovex.mobile.provider.textlib/textlib");
                        uri = ContentUris.withAppendedId(uri, textID);
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);// 文档浏览界面
                        intent.setType("vnd.android.cursor.item/vnd.founder.text");
                        intent.setData(uri);
                        startActivityForResult(intent, REQUEST_CODE_VIEW);
                    }
                }
            });

            // Submit and edit are offered only in tab 0, and delete always; the row's IDs are
            // stored when the menu is created so that onContextItemSelected acts on this row.
            linearLayout.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View view, ContextMenuInfo menuInfo) {
                    menu.setHeaderTitle("稿件操作");
                    if (thisStatus == 0) {
                        menu.add(0, CONTEXTITEM0, 0, "提交");
                        menu.add(0, CONTEXTITEM1, 0, "编辑");
                    }
                    menu.add(0, CONTEXTITEM2, 0, "删除");
                    thisTextID = textID;
                    thisMediaID = mediaID;
                }
            });

            ImageView imagView = new ImageView(activity);
            // The stored small image is shown when imageID > 0 and a record with a small byte
            // array exists; otherwise the icon for the media type and flag comes from
            // getIconResourceID.
            if (imageID > 0) {
                Image image = DocHelper.getImage(mContext, imageID);
                if (image != null && image.getSmallArr() != null) {
                    imagView.setImageBitmap(InfoHelper.getPicFromBytes(image.getSmallArr(), null));
                } else {
                    imagView.setBackgroundResource(getIconResourceID(mediaID, textFlag));
                }
            } else {
                imagView.setBackgroundResource(getIconResourceID(mediaID, textFlag));
            }
            linearLayout.addView(imagView);

            TextView textView = new TextView(activity);// 显示稿件标题
            textView.setText(textTitle);
            textView.setTextSize(17f);
            textView.setEllipsize(TextUtils.TruncateAt.END);
            // White text contrasts with the list background used in list layout; black is used
            // otherwise.
            if (isListLayout)
                textView.setTextColor(Color.WHITE);// 白色
            else
                textView.setTextColor(Color.BLACK);
            linearLayout.addView(textView);

            // Checkbox, thumbnail and title are laid out left to right in the order they were
            // added.
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            linearLayout.setBackgroundResource(R.drawable.list_selector);
            return linearLayout;
        }
    }
}
