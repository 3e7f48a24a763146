/*
 * Keeps a table of saved URL links (TB_URLLINK_INFO) and shows it newest first in a RecyclerView.
 * addLink/addsLink insert a link or re-date an existing one and trim the table, and
 * deleteLink/deletesLink remove one row by rec_key. reload reads every row into a new list and
 * posts it to mHandler, which swaps it into mDataSet and notifies the view on the handler's
 * looper. A row click hands the URL to the listener and to MainActivity.runStreamURL, while the
 * delete button asks for confirmation before deleting. The static variants write the database
 * without refreshing any adapter.
 */
package kr.velrovio.tools;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import kr.velrovio.iclooplayer.MainActivity;
import kr.velrovio.iclooplayer.R;

public class BKURLLinkAdaptor extends RecyclerView.Adapter<BKURLLinkAdaptor.BKViewHolder> {


	// basic.
	public static String TAG = BKURLLinkAdaptor.class.getSimpleName();

	// DB table query
	public static String QUERY_URLLINK_WHOLE = "select rec_key, title, url from TB_URLLINK_INFO ORDER BY added_date desc ";
	public static String QUERY_URLLINK_ADD = "insert into TB_URLLINK_INFO (title, url, added_date) select \"%s\", \"%s\" as A, \"%s\" where not exists (select * from TB_URLLINK_INFO where url=A)";
	public static String QUERY_URLLINK_UPDATE = "update TB_URLLINK_INFO set added_date=\"%s\" where\n" +
			"rec_key =(select rec_key from TB_URLLINK_INFO where url=\"%s\" limit 1 )";
	/**
	 * Filled with a long rec_key through %d, so only a number reaches the SQL text.
	 */
	public static String QUERY_URLLINK_DELETE = "delete from TB_URLLINK_INFO where rec_key=%d";
	/**
	 * Keeps the 40 rows with the highest rec_key and deletes up to 999 rows ranked after them;
	 * with 45 rows, the rows ranked 41 to 45 go. Ranking uses rec_key, not added_date.
	 */
	public static String QUERY_URLLINK_DELETE_LIMIT = "delete from TB_URLLINK_INFO where rec_key in (select rec_key from TB_URLLINK_INFO order by rec_key desc LIMIT 999 OFFSET 40)";

	/**
	 * Inserts only when no row has the same url: the bound url is aliased A so the NOT EXISTS
	 * subquery can compare against it, and a duplicate url inserts nothing.
	 */
	private static final String QUERY_URLLINK_ADD_ARGS = "insert into TB_URLLINK_INFO (title, url, added_date) select ?, ? as A, ? where not exists (select * from TB_URLLINK_INFO where url=A)";
	/**
	 * Sets added_date on at most one row with the given url (LIMIT 1), so a re-added link moves to
	 * the top of the added_date-ordered list.
	 */
	private static final String QUERY_URLLINK_UPDATE_ARGS = "update TB_URLLINK_INFO set added_date=? where\n" +
			"rec_key =(select rec_key from TB_URLLINK_INFO where url=? limit 1 )";


	RecyclerView mRecyclerview = null;
	Context mContext = null;
	/**
	 * reload replaces this list rather than filling it, so bind and count calls read either the
	 * old list or the complete new one.
	 */
	public ArrayList<BKTools.BKMetaData> mDataSet = new ArrayList<BKTools.BKMetaData>();

	/**
	 * May be null; the row click checks it before calling.
	 */
	BKFileFinderAdaptor.OnItemClickListener mListener = null;				// list touch listener


	/**
	 * Bound to the looper of the thread that creates the adapter. Message 1 lets reload() run on
	 * any thread while its new list is swapped in and notifyDataSetChanged() runs on that looper.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch(msg.what) {
				case 1:
					// A null payload keeps the current list but still notifies the view.
					if (msg.obj != null) mDataSet = (ArrayList<BKTools.BKMetaData>) msg.obj;
					notifyDataSetChanged();
					break;
			}
		}
	};

	/**
	 * Loads nothing yet; the first load happens when the adapter is attached.
	 */
	public BKURLLinkAdaptor(RecyclerView recyclerview, BKFileFinderAdaptor.OnItemClickListener listener) {
		mListener = listener;
		mRecyclerview = recyclerview;
	}

	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView){
		super.onAttachedToRecyclerView(recyclerView);
		// Runs the query on the attaching thread, normally the main thread.
		reload();
	}

	/**
	 * Does the same writes as addLink without reloading, so a visible adapter must be reloaded
	 * separately. It returns quietly when no database is available.
	 */
	public static void addsLink(String url, String title) {

		Log.d(TAG, "BKURLLink. addsLink   url:" + url + ", title:"  + title);

		BKDB dsBase = BKFileFinderAdaptor.getDB();
		if( dsBase == null )	return;

		SQLiteDatabase db = dsBase.getWritableDatabase();
		Calendar cal = new GregorianCalendar();
		// Local time as yyyy-MM-dd HH:mm:ss; Calendar.MONTH is zero-based, so January's 0 is
		// printed as 01. This fixed-width form makes text order match time order for ORDER BY
		// added_date.
		String strDate = String.format("%04d-%02d-%02d %02d:%02d:%02d",  cal.get(Calendar.YEAR), cal.get(Calendar.MONTH)+1, cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE) ,cal.get(Calendar.SECOND) );
		// title must not be null. Double quotes become single quotes.
		title = title.replace("\"", "'");
		// The insert runs first, then the update, then the trim. A new url gets its date from the
		// insert, a duplicate gets it from the update, and trimming last counts the new row.
		db.execSQL(QUERY_URLLINK_ADD_ARGS, new Object[]{ title, url, strDate });
		db.execSQL(QUERY_URLLINK_UPDATE_ARGS, new Object[]{ strDate, url });
		db.execSQL(QUERY_URLLINK_DELETE_LIMIT);

	}

	/**
	 * Deletes without reloading any adapter.
	 */
	public static void deletesLink(long rec_key) {
		Log.d(TAG, "BKURLLink. deletesLink :" + rec_key);
		BKDB dsBase = BKFileFinderAdaptor.getDB();
		if( dsBase == null )	return;

		SQLiteDatabase db = dsBase.getWritableDatabase();
		db.execSQL(String.format(QUERY_URLLINK_DELETE, rec_key));
	}



	public void addLink(String url, String title) {
		BKDB dsBase = BKFileFinderAdaptor.getDB();
		if( dsBase == null )	return;

		SQLiteDatabase db = dsBase.getWritableDatabase();
		Calendar cal = new GregorianCalendar();
		String strDate = String.format("%04d-%02d-%02d %02d:%02d:%02d",  cal.get(Calendar.YEAR), cal.get(Calendar.MONTH)+1, cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE) ,cal.get(Calendar.SECOND) );
		title = title.replace("\"", "'");
		db.execSQL(QUERY_URLLINK_ADD_ARGS, new Object[]{ title, url, strDate });
		db.execSQL(QUERY_URLLINK_UPDATE_ARGS, new Object[]{ strDate, url });
		db.execSQL(QUERY_URLLINK_DELETE_LIMIT);

		// Reloads on the calling thread; the new list reaches the view through mHandler.
		reload();
	}

	public void deleteLink(long rec_key) {
		BKDB dsBase = BKFileFinderAdaptor.getDB();
		if( dsBase == null )	return;

		SQLiteDatabase db = dsBase.getWritableDatabase();
		db.execSQL(String.format(QUERY_URLLINK_DELETE, rec_key));

		// The refreshed list drops the deleted row once mHandler swaps it in.
		reload();
	}


	@Override
	public BKViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

		Log.d(TAG, "onCreateViewHolder");

		inflater = LayoutInflater.from(parent.getContext());
		// Kept for the click handlers and the confirm popup, so it is set only after the first
		// view holder is created.
		mContext = parent.getContext();

		View view = inflater.inflate(R.layout.listview_urllink, parent, false);

		return new BKViewHolder(view, this);
	}

	@Override
	public void onBindViewHolder(final BKViewHolder holder, final int position) {

		BKURLLinkAdaptor adaptor = this;

		if( holder.itemView != null ) {
			// Listeners are reattached on every bind, so a recycled row never keeps a previous
			// item's handler.
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reads the item at the row's position at click time; a click while a new list
					// awaits layout (no position) is ignored.
					int pos = holder.getAdapterPosition();
					if (pos == RecyclerView.NO_POSITION) return;
					final BKTools.BKMetaData itemData = mDataSet.get(pos);
					if (mListener != null) {
						// The first argument is this click listener, not the adapter or the view.
						mListener.onItemClick(this, pos, itemData);
					}

					notifyDataSetChanged();

					// strFilename holds the url column, which is what gets streamed.
					MainActivity.runStreamURL(mContext, itemData.strFilename, adaptor);
				}
			});
		}


		if(holder.btnDelete!=null) {
			holder.btnDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					int pos = holder.getAdapterPosition();
					if (pos == RecyclerView.NO_POSITION) return;
					final BKTools.BKMetaData item = mDataSet.get(pos);

					// Deletes only if the user confirms; deleteLink then reloads the list.
					BKTools.AlertConfirmPopup(mContext, mContext.getString(R.string.notice_delete_url), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							deleteLink(item.rec_key);
						}
					});
				}
			});
		}

		synchronized (mDataSet) {
			// Get element from your dataset at this position and replace the contents of the view with that element
			BKTools.BKMetaData itemData = mDataSet.get(position);

			if (itemData != null && holder.txtTitle != null) {
				// The url column goes in the subtitle and the title column in the title.
				holder.txtSubTitle.setText(itemData.strFilename);
				holder.txtTitle.setText(itemData.strFolder);
			}
		}

	}

	public BKTools.BKMetaData getItem(int position) {
		synchronized (mDataSet) {
			// A position at or past the end returns null; a negative one still throws from
			// ArrayList.get.
			if (mDataSet.size() <= position) return null;
			return mDataSet.get(position);
		}
	}

	// Return the size of your dataset (invoked by the layout manager)
	@Override
	public int getItemCount() {
		synchronized (mDataSet) {
			return mDataSet.size();
		}
	}


	// Provide a reference to the views for each data item
	// Complex data items may need more than one view per item, and
	// you provide access to all the views for a data item in a view holder
	public class BKViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

		TextView txtTitle;
		TextView txtSubTitle;
		View btnDelete;

		public BKURLLinkAdaptor mAdaptor = null;

		/**
		 * Looks up the three views by id; a missing id leaves its field null, which bind checks
		 * for txtTitle and btnDelete.
		 */
		public BKViewHolder(View v, BKURLLinkAdaptor adaptor) {
			super(v);
			txtTitle = v.findViewById(R.id.txtTitle);
			mAdaptor = adaptor;
			txtSubTitle = v.findViewById(R.id.txtSubTitle);
			btnDelete = v.findViewById(R.id.btnDelete);
		}

		@Override
		public void onClick(View v) {
		}

		@Override
		public boolean onLongClick(View v) {
			return false;
		}
	}



	LayoutInflater inflater = null;

	/**
	 * Keeps the query off the caller's thread; reload posts its result back to mHandler, so the
	 * view is still updated on the adapter's looper.
	 */
	public void async_reload() {

		new Thread(new Runnable() {
			@Override
			public void run() {

				reload();

			}
		}).start();
	}


	/**
	 * Queries on the calling thread and builds a fresh list; mHandler swaps it in on its own
	 * thread, so bind and count calls never see a half-filled list.
	 */
	public void reload() {

		BKDB dsBase = BKFileFinderAdaptor.getDB();
		// With no database the method returns without posting, and the shown list stays as it was.
		if( dsBase == null )	return;
		SQLiteDatabase db = dsBase.getWritableDatabase();
		Cursor cursor = db.rawQuery(QUERY_URLLINK_WHOLE, null);

		ArrayList<BKTools.BKMetaData> tempData = new ArrayList<BKTools.BKMetaData>();
		while (cursor != null && cursor.moveToNext()) {

			BKTools.BKMetaData metaData = new BKTools.BKMetaData();

			metaData.type = 10;
			metaData.rec_key = cursor.getLong(0);

			// Column 1 (title) goes to strFolder and column 2 (url) to strFilename, the fields
			// bind and the click handler read.
			metaData.strFolder = cursor.getString(1);
			metaData.strFilename = cursor.getString(2);

			tempData.add(metaData);
		}
		if (cursor != null) cursor.close();

		// handler로 ui변경.
		mHandler.obtainMessage(1, tempData).sendToTarget();


	}

	/**
	 * Swaps in five placeholder rows, all with rec_key 1 and i printed as four digits (3 becomes
	 * 0003), without notifying the view. Clearing first also empties the old list for anyone still
	 * holding it.
	 */
	void initDummy() {

		synchronized (mDataSet) {

			ArrayList<BKTools.BKMetaData> tempData = new ArrayList<BKTools.BKMetaData>();
			// add 5 default items
			for(int i=0;i<5;i++) {
				BKTools.BKMetaData metaData = new BKTools.BKMetaData();

				metaData.type = 10;	// item type
				metaData.rec_key = 1;
				metaData.strFilename = String.format("http://youtube.co.kr:%04d", i);
				tempData.add(metaData);
			}
			mDataSet.clear();
			mDataSet = tempData;
		}
	}
}
