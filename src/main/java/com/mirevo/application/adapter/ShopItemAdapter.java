/*
 * Binds ShopItemListModel rows to list items, showing a price, an HTML intro whose images come
 * from resource ids, a picture grid, a relative date label and, on the first row only, a count
 * banner. The constructor builds the image getter and the month@day keys for today and yesterday,
 * and getView compares each row's date against those keys. getView shares one Calendar across all
 * rows, and populateGridView reuses the first grid width it measures. setItemClicklistener must be
 * called before a grid picture is tapped, because that tap calls the listener directly.
 */
package com.mirevo.application.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Vibrator;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mirevo.application.R;
import com.mirevo.application.model.ShopItemListModel;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ShopItemAdapter extends MyBaseAdapter<ShopItemListModel>
		implements View.OnClickListener {

	/**
	 * Gets the row's model when any picture in that row's grid is tapped.
	 */
	private ItemClickListener mItemClicklistener;
	public FragmentActivity mContext;
	private int mGridViewWidth;
	private static final String TAG_EXPAND = "全文";
	private static final String TAG_COLLAPSE = "收起";
	private static int MAX_LINE = 4;
	private AllItemAdapter.Listener mListener;
	/**
	 * Number of new items shown in the banner on row 0; zero or less hides the banner.
	 */
	private int mcount;
	private ShopItemAdapter vThis = this;

	public ShopItemAdapter(FragmentActivity context) {
		super(context);
		this.mContext = context;

		mResources = context.getResources();

		// MAX_LINE is static and shared by all instances, so each new adapter sets it back to 4
		// lines.
		MAX_LINE = 4;

		// Treats each HTML img src as an integer drawable resource id and scales it to 30x30; a
		// non-numeric src is caught and yields a null drawable.
		imageGetter = new Html.ImageGetter() {
			@Override
			public Drawable getDrawable(String source) {
				// source就是我们设置的src路径，返回一个drawable对象
				Drawable drawable = null;
				try {
					int rId = Integer.parseInt(source);// 找到id
					drawable = mResources.getDrawable(rId);// 返回一个drawable对象
					drawable.setBounds(0, 0, 30, 30);
				} catch (Exception e) {
					e.printStackTrace();
				}

				return drawable;
			}
		};

		// Keys are "month@day" with a 1-based month. On March 1 today is "3@1", and Calendar.add
		// rolls yesterday back to "2@28" or "2@29".
		Calendar c = Calendar.getInstance();
		int month = c.get(Calendar.MONTH) + 1;
		int date = c.get(Calendar.DATE);
		strTodayTimeStr = month + "@" + date;
		c.add(Calendar.DATE, -1);
		strYesterday = (c.get(Calendar.MONTH) + 1) + "@" + c.get(Calendar.DATE);
	}

	public int getMcount() {
		return mcount;
	}

	public void setMcount(int mcount) {
		this.mcount = mcount;
	}

	public class ViewHolder {
		private TextView tvContent;
		private GridView gvPics;
		private TextView tvRetailPrice;
		private TextView tvDate;
		private TextView tvCount;
		private TextView tvExpand;
	}

	private DecimalFormat mPriceFormat = new DecimalFormat("#0.00");
	private RelativeSizeSpan mSizeHalf = new RelativeSizeSpan(0.5f);
	/**
	 * Parses each item's create date; the pattern must match the text from getCreateDate or the
	 * row gets no date label.
	 */
	private SimpleDateFormat mDateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss", Locale.CHINA);
	/**
	 * Reused for every row, so after a failed parse it still holds an earlier row's time.
	 */
	private Calendar mCalendar = Calendar.getInstance();
	private Resources mResources;
	private Html.ImageGetter imageGetter;
	private String strTodayTimeStr;
	private String strYesterday;
	private PopupWindow popupWindow;

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.lvitem_shop_item, parent,
					false);

			holder = new ViewHolder();
			holder.tvContent = (TextView) convertView
					.findViewById(R.id.tv_content);
			holder.gvPics = (GridView) convertView.findViewById(R.id.gv_pics);
			holder.tvRetailPrice = (TextView) convertView
					.findViewById(R.id.tv_retail_price);
			holder.tvDate = (TextView) convertView.findViewById(R.id.tv_date);
			holder.tvCount = (TextView) convertView.findViewById(R.id.tv_data);
			holder.tvExpand = (TextView) convertView
					.findViewById(R.id.tv_expand_content);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Recycled views may still carry the banner, so every row that is not row 0 with a
		// positive count hides it and clears its text.
		if (mcount > 0 && position == 0) {
			Spanned t = Html
					.fromHtml("<span>" + "上新了" + "<font color='#FF0000'>"
							+ mcount + "</font>" + "款" + "</span>");
			holder.tvCount.setText(t);
			holder.tvCount.setVisibility(View.VISIBLE);
		} else {
			holder.tvCount.setVisibility(View.GONE);
			holder.tvCount.setText("");
		}
		final ShopItemListModel item = mdata.get(position);

		final double myRetailPrice = item.getRetailPrice();

		setPrice(holder, holder.tvRetailPrice.getId(), myRetailPrice);

		final String intro = item.getIntroOrName();
		final Spanned introHtml = item.getTextHtml(intro, mContext, imageGetter);

		String timer = item.getCreateDate();
		Date date = null;
		try {
			date = mDateFormat.parse(timer);
			mCalendar.setTime(date);
		} catch (Exception e) {
			e.printStackTrace();
		}
		String[] picUrls = item.getImages();

		holder.tvContent.setText(introHtml);
		holder.tvContent.setTag(intro);
		// A recycled row drops the highlight a long press left on it.
		holder.tvContent.setBackgroundResource(0);
		holder.tvContent.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				Vibrator vibrator = (Vibrator) mContext
						.getSystemService(Context.VIBRATOR_SERVICE);
				vibrator.vibrate(50);
				TextView tv = (TextView) v;
				tv.setBackgroundResource(R.color.lightgray);
				return false;
			}
		});
		final ViewHolder holder1 = holder;
		// Posted so that it runs after layout, when getLineCount reflects the full text. The text
		// is then clamped to MAX_LINE, and the toggle is shown only if the text had more lines
		// than that.
		holder.tvContent.post(new Runnable() {
			@Override
			public void run() {
				int lineCount = holder1.tvContent.getLineCount();

				boolean showExpand = false;
				if (lineCount > MAX_LINE) {
					showExpand = true;
				}

				holder1.tvExpand.setVisibility(showExpand ? View.VISIBLE
						: View.GONE);
				holder1.tvExpand.setText(TAG_EXPAND);
				holder1.tvContent.setMaxLines(MAX_LINE);

			}
		});
		holder.tvExpand.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The label text itself holds the toggle state: the expand label sets 100 lines
				// and switches to the collapse label, and any other label restores MAX_LINE.
				boolean expand = holder1.tvExpand.getText().toString()
						.equals(TAG_EXPAND);
				if (expand) {
					holder1.tvContent.setMaxLines(100);
					holder1.tvExpand.setText(TAG_COLLAPSE);
				} else {

					holder1.tvContent.setMaxLines(MAX_LINE);
					holder1.tvExpand.setText(TAG_EXPAND);
				}

			}
		});
		populateGridView(holder.gvPics, picUrls);

		// The key has no year, so a date from another year with the same month and day also
		// matches today or yesterday.
		String day = mCalendar.get(Calendar.DAY_OF_MONTH) + "";
		String month = (mCalendar.get(Calendar.MONTH) + 1) + "";
		String tmpDate = month + "@" + day;
		if (date == null) {
			// A missing or unreadable date shows none rather than the previous row's.
			holder.tvDate.setText("");
		} else if (tmpDate.equals(strTodayTimeStr)) {
			holder.tvDate.setText("今天");
		} else if (tmpDate.equals(strYesterday)) {
			holder.tvDate.setText("昨天");
		} else {
			// For day "5" and month "3" the text is "5 3月", and the span from index 2 to the end
			// shrinks the month part to half size.
			String dateMonth = day + " " + month + "月";
			Spannable span = new SpannableString(dateMonth);
			span.setSpan(mSizeHalf, day.length() + 1, dateMonth.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			holder.tvDate.setText(span);
		}
		holder.tvContent.setTag(R.id.Tag_Position, position);

		holder.tvContent.setOnClickListener(this);

		// Whichever picture is tapped, the listener receives this row's item (position), not the
		// picture index.
		holder.gvPics.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				ShopItemListModel item = mdata.get(position);
				mItemClicklistener.onItemClick(item);

			}
		});
		return convertView;
	}

	/**
	 * Columns are the picture count capped at 3, so 2 urls give 2 columns and 5 give 3. A new
	 * PicGridViewAdapter is made on every bind.
	 */
	private void populateGridView(final GridView gridView,
			final String[] urls) {
		final PicGridViewAdapter gridAdapter = new PicGridViewAdapter(mContext);
		gridView.setAdapter(gridAdapter);
		gridView.setNumColumns(urls.length < 3 ? urls.length : 3);
		// Until one grid has been measured, the width is read after layout through post, then
		// cached for all later rows.
		if (mGridViewWidth == 0) {
			gridView.post(new Runnable() {

				@Override
				public void run() {
					mGridViewWidth = gridView.getMeasuredWidth();
					gridAdapter.setGridViewWidth(gridView.getMeasuredWidth());
					gridAdapter.setData(urls);

					gridAdapter.notifyDataSetChanged();
				}
			});
		} else {
			gridAdapter.setGridViewWidth(mGridViewWidth);
			gridAdapter.setData(urls);
			gridAdapter.notifyDataSetChanged();
		}
	}

	public void setItemClicklistener(ItemClickListener itemClickListener) {
		this.mItemClicklistener = itemClickListener;
	}

	public static interface ItemClickListener {
		public void onItemClick(ShopItemListModel item);
	}

	@Override
	public void onClick(View v) {
	}

	/**
	 * Acts only when id is the retail price view; "#0.00" turns 12.5 into "￥12.50".
	 */
	private void setPrice(ViewHolder holder, int id, double price) {
		switch (id) {
		case R.id.tv_retail_price:
			holder.tvRetailPrice.setVisibility(View.VISIBLE);
			holder.tvRetailPrice.setText("￥" + mPriceFormat.format(price));
			break;
		}
	}

}
