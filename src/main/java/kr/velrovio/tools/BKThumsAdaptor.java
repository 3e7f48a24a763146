/*
 * RecyclerView adapter that shows thumbnails from the image data in a BKImageList opened from a
 * file path. setImageList closes the previous list, opens the new path under a lock on the list,
 * clears the selection and refreshes every row. Each bound row loads its bytes through Glide and
 * is coloured by whether it is selected. A tap toggles the selection through setSelected, which
 * reports the row and the current file name to the listener and refreshes again. Both the item
 * count and isLoaded come from the list length, so an empty list shows no rows and ignores
 * selection.
 */
package kr.velrovio.tools;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import kr.velrovio.core.BKImageList;
import kr.velrovio.iclooplayer.R;

public class BKThumsAdaptor extends RecyclerView.Adapter<BKThumsAdaptor.BKViewHolder> {

    public static String TAG = BKThumsAdaptor.class.getSimpleName();

    /**
     * Only viewThumb is looked up from the item layout. Row taps go through the listener that
     * onBindViewHolder sets on itemView.
     */
    public class BKViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public ImageView viewThumb;

        TextView         txtTitle;
        TextView         txtType;
        TextView         txtDuration;

        TextView         txtSize;
        TextView         txtFileCount;
        TextView         txtEncType;
        TextView         txtResolution;

        public BKViewHolder(View itemView, BKThumsAdaptor adaptor) {
            super(itemView);
            viewThumb       = itemView.findViewById(R.id.videoImage);
        }

        @Override
        public void onClick(View v) {
            int nPos = getAdapterPosition();
        }

        @Override
        public boolean onLongClick(View v) {
            // Returning true marks the long press as consumed.
            return true;
        }
    }

    private Context mContext = null;
    private BKImageList     mBKList = new BKImageList();

    private String strCurFilename = "";

    /**
     * A value of -1 means no row is selected.
     */
    private int  nSelectRow = -1;

    private OnItemClickListener mListener = null;

    /**
     * Set in onCreateViewHolder. Its context is reused by onBindViewHolder for Glide, so binding
     * depends on a holder having been created first.
     */
    LayoutInflater inflater = null;

    /**
     * These hold color resource ids, not ARGB values, because onBindViewHolder resolves them with
     * ContextCompat.getColor. setSelColor must be given resource ids.
     */
    int nBackgroundColor = R.color.colorTransparent;
    int nSelectedColor   = R.color.colorListBackgroundSelected;

    public interface OnItemClickListener {
        boolean onItemClick(BKThumsAdaptor thumsAdaptor, int row, BKTools.BKMetaData bkMetaData);
    }

    public BKThumsAdaptor(Context context, RecyclerView rv, OnItemClickListener listener) {
        mListener = listener;
        mContext = context;
    }

    public void setImageList(String strCur) {
        // Row indexes from the old list mean nothing in the new one, so the selection is cleared.
        nSelectRow = -1;

        Log.d(TAG, "BKThumbsAdaptor::setImageList NULL  getItemCount=" + mBKList.getLength());
        mBKList.closefiles();
        Log.d(TAG, "BKThumbsAdaptor::setImageList NULL  getItemCount=" + mBKList.getLength());

        synchronized (mBKList) {
            // A null or empty path leaves the list closed with a length of 0. strCurFilename keeps
            // its previous value in that case.
            if (strCur != null && strCur.length() >= 1) {
                mBKList.open(strCur, "");
                strCurFilename = strCur;
                Log.d(TAG, "BKThumbsAdaptor::setImageList  getItemCount=" + mBKList.getLength());
            } else {
                mBKList.closefiles();
                Log.d(TAG, "BKThumbsAdaptor::setImageList NULL  getItemCount=" + mBKList.getLength());
            }
        }

        // Always Notify!
        this.notifyDataSetChanged();
    }

    public boolean isLoaded() {

        return (mBKList.getLength() > 0);
    }

    public byte[] getItem(int row) {

        return mBKList.getItemData(row);
    }

    public int getSelected() {

        // Returns -1 while nothing is loaded, even if nSelectRow still holds an old row.
        if(!isLoaded()) return -1;

        return nSelectRow;
    }

    public void setSelected(int row) {

        if(!isLoaded()) return;

        // The row is not range-checked. Passing -1 clears the selection, and the listener is still
        // called with -1.
        nSelectRow = row;

        BKTools.BKMetaData bkMetaData = new BKTools.BKMetaData();

        bkMetaData.strFilename = strCurFilename;

        if(mListener != null) {

            // The listener's boolean result is ignored.
            mListener.onItemClick(getAdaptor(), row, bkMetaData);
        }

        // Always Notify!
        this.notifyDataSetChanged();
    }

    @Override
    public BKViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Log.d(TAG, "onCreateViewHolder");
        inflater = LayoutInflater.from(parent.getContext());

        View view = inflater.inflate(R.layout.listview_thumbs, parent, false);

        return new BKViewHolder(view, this);
    }

    public void setSelColor(int viewType, int color) {

        // Type 0 sets the normal background and type 1 sets the selected color. Any other value is
        // ignored.
        if(viewType == 0) {

            nBackgroundColor = color;

        } else if(viewType == 1) {

            nSelectedColor = color;
        }
    }


    @Override
    public void onBindViewHolder(BKViewHolder holder, final int position) {

        // When the data is null, no load is started for that row and the recycled image is
        // cleared.
        byte[] data = mBKList.getItemData(position);
        if(data != null) {
            Log.d(TAG, "  BKThums..onBindViewHolder  data:" + data.length);

            Glide.with(inflater.getContext())
                 .load(data)
                 .into(holder.viewThumb);
        } else {
            Glide.with(inflater.getContext()).clear(holder.viewThumb);
        }

        if(holder.itemView != null) {
            // Each bind creates a new listener that captures this position. Because every
            // selection change rebinds all rows, the captured index stays current. For example, if
            // row 3 is selected, tapping row 3 calls setSelected(-1), while tapping row 5 selects
            // row 5.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicking the selected row again clears the selection
                    if(nSelectRow == position) {
                        setSelected(-1);
                    } else {
                        setSelected(position);
                    }
                }
            });
        }


        // With nSelectRow at 2, only row 2 gets the selected color and every other row gets the
        // normal background.
        if (nSelectRow == position) {
            holder.itemView.setBackgroundColor(ContextCompat.getColor(mContext, nSelectedColor));
        } else {
            holder.itemView.setBackgroundColor(ContextCompat.getColor(mContext, nBackgroundColor));
        }
    }

    @Override
    public int getItemCount() {
        // Logs on every call, and RecyclerView calls this often during layout.
        Log.d(TAG, "BKThumbsAdaptor::getItemCount=" + mBKList.getLength());
        return mBKList.getLength();
    }

    BKThumsAdaptor getAdaptor() {

        return this;
    }
}
