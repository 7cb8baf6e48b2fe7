/*
 * Holds one row view and looks up each of its four child views by id on the first getter call,
 * returning the stored reference on later calls so each findViewById runs once.
 */
package com.galvovex.mobile.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvovex.mobile.R;

public class ViewCache
{
    /**
     * Every lookup searches this view; if an id is missing from its layout, the getter returns
     * null and looks it up again on each call.
     */
    private View baseView;
    private TextView paperName;
    private TextView paperDate;
    private ImageView imageViewOne;
    private ImageView imageViewTwo;
    
    public ViewCache(View baseView)
    {
        this.baseView = baseView;
    }
    
    public TextView getTextViewName()
    {
        if (paperName == null)
        {
            paperName = (TextView)baseView.findViewById(R.id.dy_paper_name);
        }
        return paperName;
    }
    
    public TextView getTextViewDate()
    {
        if (paperDate == null)
        {
            paperDate = (TextView)baseView.findViewById(R.id.dy_paper_date);
        }
        return paperDate;
    }
    
    public ImageView getImageViewOne()
    {
        if (imageViewOne == null)
        {
            imageViewOne = (ImageView)baseView.findViewById(R.id.dy_list_img01);
        }
        return imageViewOne;
    }
    
    public ImageView getImageViewTwo()
    {
        if (imageViewTwo == null)
        {
            imageViewTwo = (ImageView)baseView.findViewById(R.id.dy_list_img02);
        }
        return imageViewTwo;
    }
}
