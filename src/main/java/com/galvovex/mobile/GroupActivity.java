/*
 * Edits a group's title and content, which arrive as the GroupID, GroupTitle and GroupContent
 * extras, and shows a live character count of the content. Save writes the group to GroupDBHelper
 * only when GroupID is positive. In both cases save returns RESULT_OK with the edited title and
 * content and then finishes. Cancel finishes without setting a result.
 */
package com.galvovex.mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.galvovex.mobile.bean.Group;
import com.galvovex.mobile.provider.GroupDBHelper;

public class GroupActivity extends Activity {
	
	private static EditText groupTitleText;
	
	private static EditText groupContentText;
	
	private static TextView groupCountView;
	
	private static Button cancelBtn;
	
	private static Button saveBtn;
	
	/**
	 * A value above 0 marks an existing group to update; 0 or less means the values are only
	 * handed back to the caller.
	 */
	private static long groupID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		//加载布局
		setContentView(R.layout.image_group_new);
		
		groupCountView  = (TextView) findViewById(R.id.group_count);
		
		groupTitleText  = (EditText) findViewById(R.id.group_title);
		
		groupContentText  = (EditText) findViewById(R.id.group_content);
		
		cancelBtn  = (Button) findViewById(R.id.group_cancel);

		saveBtn  = (Button) findViewById(R.id.group_save);
		
		Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
		
		// The launching intent must carry extras, and GroupContent must be non-null, or the length
		// call below throws.
		groupID = bundle.getLong("GroupID");
		
		String groupTitle = bundle.getString("GroupTitle");
		
		String groupContent = bundle.getString("GroupContent");
		
		groupTitleText.setText(groupTitle);
		
		groupContentText.setText(groupContent);
		
		groupCountView.setText(String.valueOf(groupContent.length()));
		
		saveBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent i = new Intent();
	            Bundle b = new Bundle();
	            //判断是修改还是新增
	            if(groupID>0){
	            	GroupDBHelper groupDB  = new GroupDBHelper(GroupActivity.this);
	            	groupDB.open();
	            	Group group = new Group();
		            group.setGroupID(groupID);
		            group.setGroupTitle(groupTitleText.getText().toString());
		            group.setGroupContent(groupContentText.getText().toString());  
		            groupDB.update(group);
		            groupDB.close();
		            b.putString("GroupTitle", groupTitleText.getText().toString());
		            b.putString("GroupContent", groupContentText.getText().toString()); 
		            i.putExtras(b);
	            	// setResult must come before finish for the caller to receive the data.
	            	GroupActivity.this.setResult(RESULT_OK, i);
	            }else{
	            	b.putString("GroupTitle", groupTitleText.getText().toString());
	            	b.putString("GroupContent", groupContentText.getText().toString());
	            	i.putExtras(b);
	            	GroupActivity.this.setResult(RESULT_OK, i);
	            }
	            GroupActivity.this.finish();
			}
		});
		
		// No result is set here, so the caller receives RESULT_CANCELED with no data.
		cancelBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				GroupActivity.this.finish();
			}
		});
		
		// All three callbacks recount. beforeTextChanged sees the old text, while the other two
		// see the new length.
		TextWatcher watcher=new TextWatcher(){

                @Override
                public void onTextChanged(CharSequence s ,int start, int before, int count) {   
                	
                	textCountSet();
                    
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                	textCountSet();
                }

                @Override
                public void afterTextChanged(Editable s) {
                    
                	textCountSet();
                }
        };
        
        groupContentText.addTextChangedListener(watcher);
	}
	
	/**
	 * Counts String.length(), which is UTF-16 code units, so a character outside the BMP counts as
	 * 2.
	 */
	private void textCountSet(){
		String content = groupContentText.getText().toString();

		groupCountView.setText(String.valueOf(content.length()));

	}
}
