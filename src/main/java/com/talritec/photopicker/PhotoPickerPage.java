/*
 * Builds a page with a header bar and, under it, a three-column grid over the picture paths
 * ImageStore returns for the configured save folder. The header holds a centred title and a back
 * button that hands back handling to the hosting activity. The path list is read once, in the
 * constructor, so pictures added later appear only on a newly built page. Each cell is a square a
 * third of the screen wide, and a tap reports that cell's path to the listener stored by
 * setOnChooseListener.
 */
package com.talritec.photopicker;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talritec.ctrls.ImageButton;
import com.talritec.desktopnotes.Configure;
import com.talritec.desktopnotes.R;
import com.talritec.framework.BasePage;
import com.talritec.utils.Utils;

import java.util.ArrayList;

/**
 * Lists the pictures of the camera folder as a grid; a tapped picture is handed to the choose
 * listener as a one-element array of paths. The page does not close itself.
 */
public class PhotoPickerPage extends BasePage {
	/**
	 * Fixed after construction; the adapter indexes it by position, so its order is the grid's
	 * order.
	 */
	private ArrayList<String> images;
	/**
	 * May be null, and a tap then does nothing; it is read at tap time, so a listener set after
	 * the grid is built still gets taps.
	 */
	private OnChooseImageListener chooseListener;
	private int mode;

	public PhotoPickerPage(Context context) {
		super(context);
		setBackgroundColor(Color.WHITE);

		RelativeLayout header = new RelativeLayout(context);
		// The id is what the grid's BELOW rule refers to when it is added at the end of the
		// constructor.
		header.setId(Utils.generateViewId());
		header.setBackgroundColor(0xFFFFD05E);
		addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(90)));
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(CENTER_IN_PARENT);
		TextView title = new TextView(context);
		title.setText("选择图片");
		title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		title.setTextColor(Color.BLACK);
		header.addView(title, lp);
		lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(ALIGN_PARENT_LEFT);
		lp.addRule(CENTER_VERTICAL);
		lp.leftMargin = Utils.getRealPixel2(13);
		ImageButton back = new ImageButton(context);
		back.setButtonImage(R.drawable.framework_back_normal, R.drawable.framework_back_press);
		// The cast needs this page's context to be an Activity; any other context throws
		// ClassCastException on tap.
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((Activity) getContext()).onBackPressed();
			}
		});
		header.addView(back, lp);

		images = ImageStore.getImages(Configure.getDefaultSavePath());
		// Integer division: a 1080-pixel-wide screen gives 360-pixel cells, and so does 1081,
		// leaving one pixel spare.
		final int cell = Utils.getScreenW() / 3;
		GridView grid = new GridView(context);
		grid.setNumColumns(3);
		grid.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return images.size();
			}

			@Override
			public Object getItem(int position) {
				return images.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				ImageView view = new ImageView(getContext());
				// A GridView child needs AbsListView.LayoutParams; width and height are both cell,
				// so the cell is square.
				view.setLayoutParams(new AbsListView.LayoutParams(cell, cell));
				// CENTER_CROP fills the square and trims the longer side, so pictures of any shape
				// line up.
				view.setScaleType(ImageView.ScaleType.CENTER_CROP);
				view.setImageBitmap(Utils.decodeFile(images.get(position), cell));
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (chooseListener != null) {
							// position is captured as final, so the tap reports the path this cell
							// was built for.
							chooseListener.onChoose(new String[] {images.get(position)});
						}
					}
				});
				return view;
			}
		});
		lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// Without this rule the grid would start at the top and, being added later, cover the
		// header.
		lp.addRule(BELOW, header.getId());
		addView(grid, lp);
	}

	/** 0 picks one picture. */
	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setOnChooseListener(OnChooseImageListener listener) {
		this.chooseListener = listener;
	}

	public interface OnChooseImageListener {
		void onChoose(String[] paths);
	}
}
