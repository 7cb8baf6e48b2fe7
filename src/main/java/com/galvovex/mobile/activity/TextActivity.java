/*
 * Edits one text row held in a content provider and uploads it to a server. onCreate chooses edit
 * or insert mode from the intent action; insert mode first creates an empty row. It then queries
 * that row with managedQuery and wires up the buttons. onResume fills the fields from the row in
 * edit mode, and onPause writes changes back. Submit validates the fields, shows a progress
 * dialog, and calls textSubmit on a worker thread; uploadHandler then stores the row with status 1
 * on success or 0 otherwise. A category is chosen through CategoryActivity, and the original*
 * fields hold the loaded values that isModified compares against.
 */
package com.galvovex.mobile.activity;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galvovex.mobile.R;
import com.galvovex.mobile.common.DocHelper;
import com.galvovex.mobile.common.HttpRequestInterface;
import com.galvovex.mobile.common.InfoHelper;
import com.galvovex.mobile.common.JSONHelper;
import com.galvovex.mobile.common.StringUtils;
import com.galvovex.mobile.common.UrlConstants;
import com.galvovex.mobile.provider.NewsColumn;

import java.util.HashMap;
import java.util.Map;

public class TextActivity extends BaseActivity
{
    private static final String TAG = "TextActivity";
    
    // Title edit
    private static EditText textTitleText;
    
    // Author edit
    private static EditText textAuthorText;
    
    // Content edit
    private static EditText textContentText;
    
    // Category title edit
    private static EditText textCategoryTitle;
    
    // Category picker button
    private static Button textCategory;
    
    // Content character count
    private static TextView textCountView = null;
    
    // Save draft button
    private static Button textSaveDraftBtn;
    
    // Submit button
    private static Button textSubmitBtn;
    
    // Attachment button
    private static Button attachBtn;
    
    /**
     * Last result string from textSubmit; the worker thread writes it and uploadHandler reads it
     * again from the message bundle.
     */
    private String textsubmitResult;
    
    /**
     * Row id taken from column 0 of the cursor; passed to the attachment list, the attachment
     * count query and the submit parameters.
     */
    private static long textID = 0;
    
    /**
     * Snapshot of the row's title at onCreate; isModified compares the live field against it, as
     * with the three snapshots below.
     */
    private static String originalTextTitleText = "";
    
    private static String originalTextAuthorText = "";
    
    private static String originalTextContentText = "";
    
    private static String originalTextCategoryTitle = "";
    
    /**
     * Current category id; starts from getCategoryInfo, is replaced by the row's value in edit
     * mode during onResume, and by a CategoryActivity pick.
     */
    private static String strCategoryID = "";
    
    private static String strCategoryTitle = "";
    
    private static final int STATE_EDIT = 0;
    
    private static final int STATE_INSERT = 1;
    
    /**
     * Either STATE_EDIT or STATE_INSERT, fixed in onCreate; onResume, onPause and dispatchKeyEvent
     * branch on it.
     */
    private int mState;
    
    /**
     * In edit mode this is the intent's data; in insert mode it is the uri returned by insert, so
     * every update and delete targets that new row.
     */
    private Uri mUri;
    
    private Cursor mCursor;
    
    private HttpRequestInterface oHttpRequest = null;
    
    /**
     * Created on the UI thread before the upload thread starts; the worker also uses it, to
     * increment progress and as an argument to DocHelper.textSubmit.
     */
    private static ProgressDialog dialog = null;
    
    private int attCounter = 0;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        mContext = getApplicationContext();
        
        loginMsg = getSharedPreferences("loginMsg", MODE_PRIVATE);
        
        oHttpRequest = new HttpRequestInterface();
        
        // Index 0 is used as the category title and index 1 as the category id.
        String[] strCategoryInfo = getCategoryInfo();
        strCategoryTitle = strCategoryInfo[0];
        strCategoryID = strCategoryInfo[1];
        
        // Parse the intent
        Intent intent = getIntent();
        final String action = intent.getAction();
        Log.e("TextActivity:onCreate", StringUtils.getNotNull(action));
        // Any action other than EDIT or INSERT, including a blank one, ends the activity before a
        // layout is set.
        if (!StringUtils.isBlank(action) && Intent.ACTION_EDIT.equals(action))
        {
            mState = STATE_EDIT;
            mUri = intent.getData();
            
        }
        else if (!StringUtils.isBlank(action) && Intent.ACTION_INSERT.equals(action))
        {
            mState = STATE_INSERT;
            // Inserts a row with no values at the intent's data uri; the returned uri identifies
            // the new draft.
            mUri = getContentResolver().insert(intent.getData(), null);
            
            if (mUri == null)
            {
                Log.e("TextActivity:onCreate", "Failed to insert new text into " + getIntent().getData());
                finish();
                return;
            }
            
            // The new row's uri is returned to the caller as the result intent's action string.
            setResult(RESULT_OK, (new Intent()).setAction(mUri.toString()));
            
        }
        else
        {
            Log.e("TextActivity:onCreate", " unknown action");
            finish();
            return;
        }
        
        setContentView(R.layout.text_new);
        setTitle(R.string.text_upload);
        
        textTitleText = (EditText)this.findViewById(R.id.text_title);
        textAuthorText = (EditText)this.findViewById(R.id.text_author);
        textContentText = (EditText)this.findViewById(R.id.text_content);
        textCategoryTitle = (EditText)this.findViewById(R.id.text_category);
        textCountView = (TextView)this.findViewById(R.id.text_count);
        
        textCategory = (Button)this.findViewById(R.id.imb_text_category);
        textSaveDraftBtn = (Button)this.findViewById(R.id.text_saveDraft);
        textSubmitBtn = (Button)this.findViewById(R.id.text_submit);
        attachBtn = (Button)this.findViewById(R.id.text_addattach);
        
        // The first element of getServerType must be a decimal integer string, or parseInt throws.
        // Only types 1 and 4 keep the category title and picker visible; every other type hides
        // and disables both.
        int iServerType = Integer.parseInt(getServerType()[0]);
        if (1 == iServerType || 4 == iServerType)
        {
            // keep the category views enabled
        }
        else
        {
            textCategoryTitle.setVisibility(android.view.View.GONE);
            textCategoryTitle.setEnabled(false);
            textCategory.setVisibility(android.view.View.GONE);
            textCategory.setEnabled(false);
        }
        
        // Both the title field and the picker button open CategoryActivity with request code 101;
        // the pick comes back through onActivityResult.
        textCategoryTitle.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if (v == textCategoryTitle)
                {
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putString("originOfClassName", "TextActivity");
                    bundle.putString("requestCode", "101");
                    bundle.putString("categoryTitle", "\u7a3f\u4ef6\u5206\u7c7b");
                    bundle.putString(
                            "categoryUrl",
                            UrlConstants.URL_GET_CATEGORY_DATA);
                    intent.putExtras(bundle);
                    intent.setClass(TextActivity.this, CategoryActivity.class);
                    startActivityForResult(intent, 101);
                }
            }
        });
        
        textCategory.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if (v == textCategory)
                {
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putString("originOfClassName", "TextActivity");
                    bundle.putString("requestCode", "101");
                    bundle.putString("categoryTitle", "\u7a3f\u4ef6\u5206\u7c7b");
                    bundle.putString(
                            "categoryUrl",
                            UrlConstants.URL_GET_CATEGORY_DATA);
                    intent.putExtras(bundle);
                    intent.setClass(TextActivity.this, CategoryActivity.class);
                    startActivityForResult(intent, 101);
                }
            }
        });
        
        textSubmitBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                boolean submitResult = false;
                
                int iServerType = Integer.parseInt(getServerType()[0]);
                boolean isCaiJi;
                // Same 1-or-4 test as in onCreate; the flag makes submitCheck require a category.
                if (1 == iServerType || 4 == iServerType)
                {
                    isCaiJi = true;
                }
                else
                {
                    isCaiJi = false;
                }
                
                // check the input fields
                submitResult = submitCheck(isCaiJi);
                
                if (submitResult)
                {
                    // A new dialog is stored in the static field before the thread starts, because
                    // UploadThread reads it.
                    dialog = new ProgressDialog(TextActivity.this);
                    dialog.setTitle(R.string.text_commit);
                    dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    dialog.setProgress(0);
                    dialog.setIndeterminate(false);
                    dialog.setCancelable(true);
                    
                    dialog.show();
                    
                    // start the upload thread
                    Thread uploadThread = new Thread(new UploadThread());
                    uploadThread.start();
                    
                }
            }
        });
        
        textSaveDraftBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Saves with status 0 through updateText, which also sets RESULT_CANCELED and
                // finishes the activity.
                updateText(0);
                Toast.makeText(TextActivity.this, R.string.text_save, Toast.LENGTH_SHORT).show();
                
            }
        });
        
        attachBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Bundle bundle = new Bundle();
                // Passes this text's row id so the attachment screen works on its attachments;
                // onActivityResult does not test request code 201.
                bundle.putLong("textID", textID);
                
                Intent intent = new Intent();
                intent.putExtras(bundle);
                intent.setClass(TextActivity.this, AttachListActivity.class);
                startActivityForResult(intent, 201);
            }
        });
        
        // All three callbacks call textCountSet, so the count and any over-limit toast are
        // refreshed several times for each edit.
        TextWatcher watcher = new TextWatcher()
        {
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                textCountSet();
                
            }
            
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
                textCountSet();
                
            }
            
            public void afterTextChanged(Editable s)
            {
                textCountSet();
                
            }
            
        };
        
        textContentText.addTextChangedListener(watcher);
        
        Log.e("TextActivity:onCreate", mUri.toString());
        // Columns 0, 1, 3, 6, 13 and 14 of this projection are read as id, title, author, content,
        // category title and category id.
        mCursor = managedQuery(mUri, NewsColumn.PROJECTION_TEXT, null, null, null);
        
        // With no row, textID and the snapshots keep their earlier values.
        if (mCursor.moveToFirst() && mCursor.getCount() > 0)
        {
            textID = mCursor.getLong(0);
            originalTextTitleText = mCursor.getString(1);
            originalTextAuthorText = mCursor.getString(3);
            originalTextContentText = mCursor.getString(6);
            originalTextCategoryTitle = mCursor.getString(13);
            
        }
        
        // Defaults shown here; in edit mode onResume overwrites the author and category with the
        // row's values.
        textAuthorText.setText(getDefaultAuthor());
        textCategoryTitle.setText(strCategoryTitle);
        
        Log.e("TextActivity", "end of onCreate()");
        
    }
    
    // Receives the submit result from the upload thread on the UI thread
    Handler uploadHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Get the result returned from the thread.
            Bundle bundle = msg.getData();
            textsubmitResult = bundle.getString("textsubmitResult");
            
            if (dialog != null)
            {
                dialog.dismiss();
            }
            
            String strInfo;
            // Both branches call finish and updateText; only the stored status differs, 0 after an
            // error result and 1 after success.
            if (oHttpRequest.isErrorInfo(textsubmitResult))
            {
                finish();
                updateText(0);
                
                strInfo = getString(R.string.text_write_submit_error);
            }
            else
            {
                finish();
                updateText(1);
                
                strInfo = getString(R.string.text_submit_success);
            }
            
            Toast.makeText(TextActivity.this, strInfo, Toast.LENGTH_SHORT).show();
            
        }
    };
    
    /**
     * Runs textSubmit off the UI thread, then posts the result string in a Message bundle under
     * "textsubmitResult" to uploadHandler.
     */
    class UploadThread implements Runnable
    {
        public void run()
        {
            textsubmitResult = textSubmit();
            
            dialog.incrementProgressBy(1);
            Message msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putString("textsubmitResult", textsubmitResult);
            msg.setData(bundle);
            uploadHandler.sendMessage(msg);
        }
    };
    
    /**
     * Refreshes the counter view; at 2000 or more counted characters it also shows a toast,
     * passing 5000 as the duration argument.
     */
    private void textCountSet()
    {
        String strContent = textContentText.getText().toString();
        int iCountNumber = countNumber(strContent);
        
        if (iCountNumber >= 2000)
        {
            Toast.makeText(this, "\u8d85\u8fc72000\u5b57\u7684\u5185\u5bb9\u53ef\u80fd\u88ab\u622a\u65ad\uff0c\u5efa\u8bae\u5b57\u6570\u63a7\u5236\u57282000\u4ee5\u5185.", 5000)
                    .show();
            
        }
        
        textCountView.setText(String.valueOf(iCountNumber));
    }
    
    /**
     * Counts characters after trimming and removing line breaks, e.g. " ab\ncd \r\n" trims to
     * "ab\ncd", loses the newline to become "abcd", and counts 4.
     */
    private int countNumber(String strContent)
    {
        strContent = strContent.trim();
        strContent = strContent.replaceAll("\n", "");
        strContent = strContent.replaceAll("\r", "");
        strContent = strContent.replaceAll("\r\n", "");
        
        return strContent.length();
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        // Only edit mode copies the row into the fields; insert mode keeps the defaults set in
        // onCreate.
        if (mCursor != null && mCursor.getCount() > 0 && mCursor.moveToFirst())
        {
            Log.e("TextActivity:onResume", "count:" + mCursor.getColumnCount());
            
            if (mState == STATE_EDIT)
            {
                String title = mCursor.getString(1);
                String author = mCursor.getString(3);
                String content = mCursor.getString(6);
                String categoryTitle = mCursor.getString(13);
                String categoryID = mCursor.getString(14);
                
                Log.e("TextActivity:onResume", "title:" + title + "author:" + author + "content:"
                        + content);
                textTitleText.setText(title);
                textAuthorText.setText(author);
                textContentText.setText(content);
                
                strCategoryTitle = categoryTitle;
                strCategoryID = categoryID;
                // Shows the row's category and also passes it to setCategoryInfo.
                showCategoryMsg(strCategoryTitle, strCategoryID);
            }
            
        }
        
        // Counts the attachments linked to textID; if the query returns null, attCounter keeps its
        // previous value.
        Cursor cursor = DocHelper.getAttachsCursor(mContext, textID);
        if (cursor != null)
        {
            attCounter = cursor.getCount();
            cursor.close();
        }
        
        if (attCounter > 0)
        {
            // Label with the count in parentheses when the text has attachments, otherwise the
            // plain label.
            attachBtn.setText("\u9644\u4ef6(" + attCounter + ")");
        }
        else
        {
            attachBtn.setText("\u9644\u4ef6");
        }
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
        
        // updateText and deleteText set mCursor to null, so after either one no autosave happens
        // here.
        if (mCursor != null)
        {
            boolean isSave = false;
            if (mState == STATE_INSERT)
            {
                String title = textTitleText.getText().toString();
                String content = textContentText.getText().toString();
                String author = textAuthorText.getText().toString();
                // True when the author is blank or differs from getDefaultAuthor.
                boolean isModifyAuthor =
                        (!StringUtils.isBlank(author) && author.equals(getDefaultAuthor())) ? false : true;
                
                // A new draft is skipped only when title and content are blank and the author is
                // still the default; any other input saves it.
                if (StringUtils.isBlank(title) && StringUtils.isBlank(content) && !isModifyAuthor)
                {
                    isSave = false;
                }
                else
                {
                    isSave = true;
                }
                
            }
            else if (isModified())
            {
                isSave = true;
            }
            if (isSave)
            {
                ContentValues values = new ContentValues();
                // strip line breaks from the title
                values.put("TEXT_TITLE",
                        InfoHelper.replaceEnter(textTitleText.getText().toString()));
                values.put("TEXT_AUTHOR", textAuthorText.getText().toString());
                values.put("TEXT_CONTENT", textContentText.getText().toString());
                values.put("TEXT_CATEGORY_TITLE", strCategoryTitle);
                values.put("TEXT_CATEGORY_ID", strCategoryID);
                // Writes the fields without TEXT_STATUS or DATE_LASTMODIFIED, unlike updateText.
                getContentResolver().update(mUri, values, null, null);
                
                Toast.makeText(this, getString(R.string.text_auto_save), Toast.LENGTH_SHORT).show();
            }
            
        }
    }
    
    /**
     * Closing and clearing mCursor first makes onPause skip its autosave, so the deleted row is
     * not written back.
     */
    private void deleteText()
    {
        if (mCursor != null)
        {
            mCursor.close();
            mCursor = null;
            getContentResolver().delete(mUri, null, null);
            textTitleText.setText("");
        }
    }
    
    /**
     * STATUS is stored as a string, 0 from the draft button and error path and 1 after a
     * successful submit. The row is written only while mCursor is open, but the result and finish
     * happen in every case.
     */
    private void updateText(int STATUS)
    {
        
        if (mCursor != null)
        {
            mCursor.close();
            mCursor = null;
            ContentValues values = new ContentValues();
            // strip line breaks from the title
            values.put("TEXT_TITLE",
                    InfoHelper.replaceEnter(textTitleText.getText().toString()));
            values.put("TEXT_AUTHOR", textAuthorText.getText().toString());
            values.put("TEXT_CONTENT", textContentText.getText().toString());
            values.put("TEXT_CATEGORY_TITLE", strCategoryTitle);
            values.put("TEXT_CATEGORY_ID", strCategoryID);
            
            values.put("TEXT_STATUS", String.valueOf(STATUS));
            // Each save here also resets TEXT_MEDIAID to 0 and stamps DATE_LASTMODIFIED with the
            // current time in milliseconds.
            values.put("TEXT_MEDIAID", String.valueOf(0));
            
            Long time = System.currentTimeMillis();
            values.put("DATE_LASTMODIFIED", time);
            Log.e("TextActivity:onPause", mUri.toString());
            Log.e("TextActivity:onPause", values.toString());
            // update
            getContentResolver().update(mUri, values, null, null);
            
        }
        
        setResult(RESULT_CANCELED);
        finish();
        
    }
    
    /**
     * Checks title, author, content, then category, in that order; the first blank one gets focus
     * where possible and a toast, and the later checks are not reached. The category is required
     * only when isCaiJi is true.
     */
    private boolean submitCheck(boolean isCaiJi)
    {
        boolean submitResult = false;
        String title = textTitleText.getText().toString();
        String author = textAuthorText.getText().toString();
        String content = textContentText.getText().toString();
        String categoryTitle = strCategoryTitle;
        
        if (StringUtils.isBlank(title))
        {
            submitResult = false;
            textTitleText.requestFocus();
            Toast.makeText(this, R.string.text_title_blank, Toast.LENGTH_SHORT).show();
            
        }
        else if (StringUtils.isBlank(author))
        {
            submitResult = false;
            textAuthorText.requestFocus();
            Toast.makeText(this, R.string.text_author_blank, Toast.LENGTH_SHORT).show();
            
        }
        else if (StringUtils.isBlank(content))
        {
            submitResult = false;
            textContentText.requestFocus();
            Toast.makeText(this, R.string.text_content_blank, Toast.LENGTH_SHORT).show();
            
        }
        else if (StringUtils.isBlank(categoryTitle) && isCaiJi)
        {
            submitResult = false;
            Toast.makeText(this, R.string.text_category_blank, Toast.LENGTH_SHORT).show();
            
        }
        else
        {
            submitResult = true;
        }
        
        return submitResult;
    }
    
    @Override
    protected boolean isModified()
    {
        // The category is compared by title only. If a snapshot column was null, equals returns
        // false and the text counts as modified.
        return (!textTitleText.getText().toString().equals(originalTextTitleText)
                || !textAuthorText.getText().toString().equals(originalTextAuthorText)
                || !textContentText.getText().toString().equals(originalTextContentText) || !strCategoryTitle.equals(originalTextCategoryTitle)) ? true
                : false;
    }
    
    private String textSubmit()
    {
        
        // Text values are passed through JSONHelper.String2Json, while textID goes in as a raw
        // long.
        Map<Object, Object> params = new HashMap<Object, Object>();
        
        params.put("title", JSONHelper.String2Json(textTitleText.getText().toString()));
        params.put("author", JSONHelper.String2Json(textAuthorText.getText().toString()));
        params.put("content", JSONHelper.String2Json(textContentText.getText().toString()));
        params.put("categoryID", JSONHelper.String2Json(strCategoryID));
        params.put("textID", textID);
        
        int iServerType = Integer.parseInt(getServerType()[0]);
        boolean isCaiJi = false;
        // Here the flag is true only for server type 2, unlike the 1-or-4 test used for the
        // category checks.
        if (2 == iServerType)
        {
            isCaiJi = true;
        }
        
        return DocHelper.textSubmit(mContext, oHttpRequest, loginMsg, params, dialog, true, isCaiJi);
    }
    
    // Handles the category chosen in CategoryActivity
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        
        // A category pick is recognised by result code 101, not by request code. An empty name or
        // id from the picker keeps the current value.
        if (resultCode == 101 && data != null)
        {
            Bundle extras = data.getExtras();
            String temp_strCategoryTitle = extras.getString("categoryName");
            String temp_strCategoryID = extras.getString("categoryId");
            
            strCategoryTitle = (temp_strCategoryTitle.equals("")) ? strCategoryTitle
                    : temp_strCategoryTitle;
            strCategoryID = (temp_strCategoryID.equals("")) ? strCategoryID : temp_strCategoryID;
            
            // Writes only the category columns to the row at once, then shows the choice.
            saveDataOfCategory();
            showCategoryMsg(strCategoryTitle, strCategoryID);
            
        }
        else if (requestCode == RESULT_OK)
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // Back in insert mode with everything blank, the default author and the default category
        // deletes the empty row made in onCreate. The key event still goes to super, so the screen
        // closes.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && mState == STATE_INSERT)
        {
            String title = textTitleText.getText().toString();
            String content = textContentText.getText().toString();
            String author = textAuthorText.getText().toString();
            String categoryTitle = strCategoryTitle;
            boolean isModifyAuthor =
                    (!StringUtils.isBlank(author) && author.equals(getDefaultAuthor())) ? false : true;
            
            // The category counts as untouched when it is blank or equals the default title from
            // getCategoryInfo.
            if (StringUtils.isBlank(title) && StringUtils.isBlank(content)
                    && (StringUtils.isBlank(categoryTitle) || categoryTitle.equals(getCategoryInfo()[0]))
                    && !isModifyAuthor)
            {
                Log.e("TextActivity:onPause", "the title and content is null, delete it...");
                setResult(RESULT_CANCELED);
                deleteText();
            }
        }
        
        return super.dispatchKeyEvent(event);
        
    }
    
    /**
     * Updates the title field and passes the pair to setCategoryInfo, the counterpart of the
     * getCategoryInfo read in onCreate.
     */
    public void showCategoryMsg(String inputCategoryTitle, String inputCategoryID)
    {
        textCategoryTitle.setText(inputCategoryTitle);
        
        setCategoryInfo(inputCategoryTitle, inputCategoryID);
    }
    
    private void saveDataOfCategory()
    {
        ContentValues values = new ContentValues();
        values.put("TEXT_CATEGORY_TITLE", strCategoryTitle);
        values.put("TEXT_CATEGORY_ID", strCategoryID);
        getContentResolver().update(mUri, values, null, null);
    }
    
}
