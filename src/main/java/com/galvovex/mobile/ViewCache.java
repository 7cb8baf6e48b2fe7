/*
 * Holds one list row view and looks up its name, date and two image children on first request,
 * keeping each result so later calls reuse it instead of searching the view tree again.
 */
package com.galvovex.mobile;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class ViewCache {
	private TextView paperName;
	private TextView paperDate;
	private ImageView imageViewOne;
	private ImageView imageViewTwo;
	private View baseView;

	/**
	 * The base view must be non-null, since every getter searches inside it.
	 */
	public ViewCache(View baseView) {
		this.baseView = baseView;
	}

	public TextView getTextViewName() {
		if (paperName == null) {
			paperName = (TextView) baseView.findViewById(R.id.dy_paper_name);
		}
		return paperName;
	}

	public TextView getTextViewDate() {
		if (paperDate == null) {
			paperDate = (TextView) baseView.findViewById(R.id.dy_paper_date);
		}
		return paperDate;
	}

	public ImageView getImageViewOne() {
		if (imageViewOne == null) {
			imageViewOne = (ImageView) baseView.findViewById(R.id.dy_list_img01);
		}
		return imageViewOne;
	}
	public ImageView getImageViewTwo() {
		if (imageViewTwo == null) {
			imageViewTwo = (ImageView) baseView.findViewById(R.id.dy_list_img02);
		}
		return imageViewTwo;
	}
}
