/*
 * Shows one list of files in a RecyclerView, backed by a BKBigFileAdaptor2 built from the type and
 * click listener passed in. The adapter is created on the first onCreateView and kept for the
 * fragment's lifetime. Each later view recreation attaches that same adapter to the new list.
 * refresh() asks the adapter to reload through its own handler.
 */
package kr.velrovio.iclooplayer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import kr.velrovio.tools.BKBigFileAdaptor2;
import kr.velrovio.tools.BKFileFinderAdaptor;

public class BKFileListFragment extends  Fragment {
    static final String TAG = BKFileListFragment.class.getSimpleName();
    int type = -1;
    BKFileFinderAdaptor.OnItemClickListener mListener = null;
    /**
     * Created lazily in onCreateView and then reused, so it stays null until the first view is
     * built.
     */
    public BKBigFileAdaptor2 mFileAdaptor = null;

    public BKFileListFragment(int nType, BKFileFinderAdaptor.OnItemClickListener listener) {
        type = nType;
        mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bigfilelist_client, container, false);
        RecyclerView aryGrid = view.findViewById(R.id.listview);

              if(mFileAdaptor == null)
                    mFileAdaptor = new BKBigFileAdaptor2(aryGrid, type, mListener);
        // Two columns in icon mode and one column otherwise.
        aryGrid.setLayoutManager(new GridLayoutManager(getActivity(), mFileAdaptor.isIconMode() ? 2 : 1 ));
        aryGrid.setAdapter(mFileAdaptor);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
    }

    public void refresh() {
        // Needs onCreateView to have run, since the adapter is created there; message 2 is handled
        // inside the adapter.
        mFileAdaptor.mHandler.sendEmptyMessage(2);
    }
}
