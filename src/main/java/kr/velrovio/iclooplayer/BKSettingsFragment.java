/*
 * Settings screen that copies stored player options into checkboxes and radio buttons, and writes
 * each change straight back through MainActivity's static setting and preference accessors.
 * onViewCreated restores every control from storage, attaches the shared mClickListener or a
 * select-all handler, hides icon rows the device does not support, and finally syncs the two
 * select-all boxes. Checkbox settings use numeric keys derived from view-id offsets: gestures 1–3,
 * icons 11–18 and recording 21. List layout, sort column, sort direction and seek step use named
 * preferences. Changes to layout, sort column or sort direction are followed by message 200 to the
 * main activity's handler.
 */
package kr.velrovio.iclooplayer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * Holds no setting state of its own: the views and MainActivity's storage are the only state, so
 * the UI is rebuilt from storage each time the view is created.
 */
public class BKSettingsFragment extends Fragment {

    final static String TAG = BKSettingsFragment.class.getSimpleName();
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }
    /**
     * Hides the companion view idxView when checkbox idxChk is not VISIBLE. It never makes
     * anything visible again, so it only reflects visibility set earlier in onViewCreated.
     */
    void updateIconShowHide(View root, int idxChk, int idxView)
    {
        if(root.findViewById(idxChk).getVisibility() != View.VISIBLE)
        {
            root.findViewById(idxView).setVisibility(View.GONE);
        }
    }
    /**
     * Shared click handler for the individual setting checkboxes, the file-view radio buttons and
     * the seek-step row; it dispatches on the clicked view's id.
     */
    View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Finds the clicked view again in the fragment's own hierarchy by id; when ids are
            // unique in the layout this is the same widget.
            View v = BKSettingsFragment.this.getView().findViewById(view.getId());
            boolean bchked = false;
            try {
                // Only CheckBox widgets yield a real state. For radio buttons and the seek row the
                // cast throws and is caught, so bchked stays false, which those cases never read.
                bchked = ((CheckBox) v).isChecked();
            }catch (Exception e){e.printStackTrace();}

            switch (view.getId()){
                case R.id.setting_gesture01:
                case R.id.setting_gesture02:
                case R.id.setting_gesture03:
                    // The key is the offset from setting_gesture01 plus 1, so the three gesture
                    // ids must be consecutive in R. If gesture01 is N and gesture03 is N+2, then
                    // N+2-N+1 gives key 3.
                    MainActivity.setSettingInfo(view.getId() - R.id.setting_gesture01 + 1, (bchked) ?1:0);
                    // Passing null makes updateSelectAll use the fragment's current view, keeping
                    // both select-all boxes in step with this change.
                    updateSelectAll(null);
                    break;
                case R.id.setting_icon01:
                case R.id.setting_icon02:
                case R.id.setting_icon03:
                case R.id.setting_icon04:
                case R.id.setting_icon05:
                case R.id.setting_icon06:
                case R.id.setting_icon07:
                case R.id.setting_icon08:
                    // Same offset scheme with base 11: setting_icon05 gives 4 + 11 = 15, which is
                    // the isFuncSupportsInfo key checked for that row.
                    MainActivity.setSettingInfo(view.getId() - R.id.setting_icon01 + 11, (bchked) ?1:0);
                    updateSelectAll(null);
                    break;
                case R.id.setting_record01:
                    // The offset here is always 0, so the key is 21; there is no select-all box
                    // for recording to resync.
                    MainActivity.setSettingInfo(view.getId() - R.id.setting_record01 + 21, (bchked) ?1:0);
                    break;
                case R.id.setting_sort:
                    // Stores 1 for ascending when checked and 0 otherwise; updateSettingInfo reads
                    // the same key back with default 0.
                    MainActivity.setPref("view_sortasc",(bchked) ?1:0);
                    // The preference is written before the message is queued, so whatever the
                    // handler does runs after the new value is stored.
                    MainActivity.g_main.mHandler.sendEmptyMessage(200);
                    break;
                case R.id.setting_playseeking:
                    // Opens the seek-step dialog; the value is saved only when its apply button is
                    // pressed.
                    popup_seektimer(view.getContext());
                    break;
                case R.id.btnFileviewList:
                    // Radio choices store fixed values: 0 for the first list layout and 1 for the
                    // second. onViewCreated treats any non-zero value as the second.
                    MainActivity.setPref("view_option",0);
                    MainActivity.g_main.mHandler.sendEmptyMessage(200);
                    break;
                case R.id.btnFileviewList2:
                    MainActivity.setPref("view_option",1);
                    MainActivity.g_main.mHandler.sendEmptyMessage(200);
                    break;
                case R.id.btnFileviewSort:
                    MainActivity.setPref("view_sortcolumn", 0);
                    MainActivity.g_main.mHandler.sendEmptyMessage(200);
                    break;
                case R.id.btnFileviewSort2:
                    MainActivity.setPref("view_sortcolumn", 1);
                    MainActivity.g_main.mHandler.sendEmptyMessage(200);
                    break;

            }
        }
    };
    /**
     * Recomputes both select-all boxes from the individual checkboxes without writing any setting;
     * a null root means the fragment's current view.
     */
    void updateSelectAll(View root)
    {
        if( root == null) root = BKSettingsFragment.this.getView();

        /** 아이콘 */
        CheckBox cb = root.findViewById(R.id.setting_icon_selectall);
        {

            // Only supported icons count, so an unsupported icon's hidden checkbox never clears
            // select-all. For example, if key 14 is unsupported and the other seven are checked,
            // select-all becomes checked.
            if(
                    (MainActivity.isFuncSupportsInfo(11) && !((CheckBox)root.findViewById(R.id.setting_icon01)).isChecked())
                 || (MainActivity.isFuncSupportsInfo(12) && !((CheckBox)root.findViewById(R.id.setting_icon02)).isChecked())
                 || (MainActivity.isFuncSupportsInfo(13) && !((CheckBox)root.findViewById(R.id.setting_icon03)).isChecked())
                 || (MainActivity.isFuncSupportsInfo(14) && !((CheckBox)root.findViewById(R.id.setting_icon04)).isChecked())
                 || (MainActivity.isFuncSupportsInfo(15) && !((CheckBox)root.findViewById(R.id.setting_icon05)).isChecked())
                 || (MainActivity.isFuncSupportsInfo(16) && !((CheckBox)root.findViewById(R.id.setting_icon06)).isChecked())
                 || (MainActivity.isFuncSupportsInfo(17) && !((CheckBox)root.findViewById(R.id.setting_icon07)).isChecked())
                 || (MainActivity.isFuncSupportsInfo(18) && !((CheckBox)root.findViewById(R.id.setting_icon08)).isChecked())

            )
            {
                cb.setChecked(false);
            }else
            {
                cb.setChecked(true);
            }

        }
        /** 제스쳐 */
        cb = root.findViewById(R.id.setting_gesture_selectall);
        // Gestures have no support check, so all three must be checked for the gesture select-all
        // to be checked.
        if((((CheckBox)root.findViewById(R.id.setting_gesture01)).isChecked())
                && (((CheckBox)root.findViewById(R.id.setting_gesture02)).isChecked())
                && (((CheckBox)root.findViewById(R.id.setting_gesture03)).isChecked())
        )
        {
            cb.setChecked(true);
        }else
        {
            cb.setChecked(false);
        }
    }
    /**
     * Runs after onCreateView, so getView() already returns root here; the restore calls below
     * that use getView() depend on this.
     */
    public void onViewCreated(final View root, Bundle savedInstanceState)
    {
        root.findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BKSettingsFragment.this.getActivity().onBackPressed();
            }
        });

        RadioButton rb01 = root.findViewById(R.id.btnFileviewList);
        RadioButton rb02 = root.findViewById(R.id.btnFileviewList2);
        // With the default of 2, the second list option is checked when nothing is stored; only an
        // exact 0 selects the first.
        if(MainActivity.getPref("view_option",2) ==0)
        {
            rb01.setChecked(true);
            rb02.setChecked(false);
        }else
        {
            rb01.setChecked(false);
            rb02.setChecked(true);
        }
        // Listeners are attached after the initial setChecked calls, and setChecked does not fire
        // click listeners, so restoring state writes nothing back.
        rb01.setOnClickListener(mClickListener);
        rb02.setOnClickListener(mClickListener);
        /** 파일보기 정렬기준 선택 */
        rb01 = root.findViewById(R.id.btnFileviewSort);
        rb02 = root.findViewById(R.id.btnFileviewSort2);
        // Sort column defaults to 0, so the first sort option is checked when nothing is stored.
        if(MainActivity.getPref("view_sortcolumn", 0) ==0)
        {
            rb01.setChecked(true);
            rb02.setChecked(false);
        }else
        {
            rb01.setChecked(false);
            rb02.setChecked(true);
        }
        rb01.setOnClickListener(mClickListener);
        rb02.setOnClickListener(mClickListener);
        /** 제스쳐 */
        root.findViewById(R.id.setting_gesture_selectall).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // By the time onClick runs the checkbox has already toggled, so this reads the new
                // state.
                boolean enabled = ((CheckBox)root.findViewById(R.id.setting_gesture_selectall)).isChecked();

                if(enabled){
                    ((CheckBox)root.findViewById(R.id.setting_gesture01)).setChecked(true);
                    ((CheckBox)root.findViewById(R.id.setting_gesture02)).setChecked(true);
                    ((CheckBox)root.findViewById(R.id.setting_gesture03)).setChecked(true);
                    // setChecked on the three boxes does not trigger mClickListener, so keys 1 to
                    // 3 are written explicitly here.
                    for (int idx=1; idx<4; idx++)
                        MainActivity.setSettingInfo(idx, 1);
                }else{
                    ((CheckBox)root.findViewById(R.id.setting_gesture01)).setChecked(false);
                    ((CheckBox)root.findViewById(R.id.setting_gesture02)).setChecked(false);
                    ((CheckBox)root.findViewById(R.id.setting_gesture03)).setChecked(false);
                    for (int idx=1; idx<4; idx++)
                        MainActivity.setSettingInfo(idx, 0);
                }
                // Re-syncs both select-all boxes; the gesture box ends up matching the state just
                // applied.
                updateSelectAll(root);
            }
        });

        /** 아이콘 */
        root.findViewById(R.id.setting_icon_selectall).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean enabled = ((CheckBox)root.findViewById(R.id.setting_icon_selectall)).isChecked();

                if(enabled){
                    ((CheckBox)root.findViewById(R.id.setting_icon01)).setChecked(true);
                    ((CheckBox)root.findViewById(R.id.setting_icon02)).setChecked(true);
                    ((CheckBox)root.findViewById(R.id.setting_icon03)).setChecked(true);
                    ((CheckBox)root.findViewById(R.id.setting_icon04)).setChecked(true);
                    ((CheckBox)root.findViewById(R.id.setting_icon05)).setChecked(true);
                    ((CheckBox)root.findViewById(R.id.setting_icon06)).setChecked(true);
                    ((CheckBox)root.findViewById(R.id.setting_icon07)).setChecked(true);
                    ((CheckBox)root.findViewById(R.id.setting_icon08)).setChecked(true);
                    // Writes keys 11 to 18 for all eight icons, including ones hidden as
                    // unsupported.
                    for (int idx=11; idx<19; idx++)
                        MainActivity.setSettingInfo(idx, 1);
                }else{

                    ((CheckBox)root.findViewById(R.id.setting_icon01)).setChecked(false);
                    ((CheckBox)root.findViewById(R.id.setting_icon02)).setChecked(false);
                    ((CheckBox)root.findViewById(R.id.setting_icon03)).setChecked(false);
                    ((CheckBox)root.findViewById(R.id.setting_icon04)).setChecked(false);
                    ((CheckBox)root.findViewById(R.id.setting_icon05)).setChecked(false);
                    ((CheckBox)root.findViewById(R.id.setting_icon06)).setChecked(false);
                    ((CheckBox)root.findViewById(R.id.setting_icon07)).setChecked(false);
                    ((CheckBox)root.findViewById(R.id.setting_icon08)).setChecked(false);
                    for (int idx=11; idx<19; idx++)
                        MainActivity.setSettingInfo(idx, 0);
                }
                updateSelectAll(root);
            }
        });

        // Each call attaches mClickListener and restores one checkbox from storage, so every id
        // passed must be a CheckBox in the layout.
        updateSettingInfo(R.id.setting_sort);

        updateSettingInfo(R.id.setting_gesture01);
        updateSettingInfo(R.id.setting_gesture02);
        updateSettingInfo(R.id.setting_gesture03);

        updateSettingInfo(R.id.setting_icon01);
        updateSettingInfo(R.id.setting_icon02);
        updateSettingInfo(R.id.setting_icon03);
        updateSettingInfo(R.id.setting_icon04);
        updateSettingInfo(R.id.setting_icon05);
        updateSettingInfo(R.id.setting_icon06);
        updateSettingInfo(R.id.setting_icon07);
        updateSettingInfo(R.id.setting_icon08);
        updateSettingInfo(R.id.setting_record01);

        // The seek row gets only the listener, not a checked state; its value label is filled
        // separately below.
        View view = root.findViewById(R.id.setting_playseeking);
        view.setOnClickListener(mClickListener);

        // Uses the same default of 10 as popup_seektimer, so the label and the dialog agree when
        // nothing is stored.
        int nSeekTime = MainActivity.getPref("setting_playseeking", 10);
        TextView tv = getView().findViewById(R.id.setting_playseeking_value);
        if(tv != null) tv.setText(String.format( "%d", nSeekTime));

        // Unsupported icon checkboxes are hidden before updateIconShowHide runs, because that
        // helper decides from the checkbox's visibility.
        if(!MainActivity.isFuncSupportsInfo(11)) root.findViewById(R.id.setting_icon01).setVisibility(View.GONE);
        if(!MainActivity.isFuncSupportsInfo(12)) root.findViewById(R.id.setting_icon02).setVisibility(View.GONE);
        if(!MainActivity.isFuncSupportsInfo(13)) root.findViewById(R.id.setting_icon03).setVisibility(View.GONE);
        if(!MainActivity.isFuncSupportsInfo(14)) root.findViewById(R.id.setting_icon04).setVisibility(View.GONE);
        if(!MainActivity.isFuncSupportsInfo(15)) root.findViewById(R.id.setting_icon05).setVisibility(View.GONE);
        if(!MainActivity.isFuncSupportsInfo(16)) root.findViewById(R.id.setting_icon06).setVisibility(View.GONE);
        if(!MainActivity.isFuncSupportsInfo(17)) root.findViewById(R.id.setting_icon07).setVisibility(View.GONE);
        if(!MainActivity.isFuncSupportsInfo(18)) root.findViewById(R.id.setting_icon08).setVisibility(View.GONE);

        // Hides each icon's companion btnsetting view when its checkbox was hidden above.
        updateIconShowHide(root, R.id.setting_icon01, R.id.btnsetting_icon01);
        updateIconShowHide(root, R.id.setting_icon02, R.id.btnsetting_icon02);
        updateIconShowHide(root, R.id.setting_icon03, R.id.btnsetting_icon03);
        updateIconShowHide(root, R.id.setting_icon04, R.id.btnsetting_icon04);
        updateIconShowHide(root, R.id.setting_icon05, R.id.btnsetting_icon05);
        updateIconShowHide(root, R.id.setting_icon06, R.id.btnsetting_icon06);
        updateIconShowHide(root, R.id.setting_icon07, R.id.btnsetting_icon07);
        updateIconShowHide(root, R.id.setting_icon08, R.id.btnsetting_icon08);
        // For gestures both ids are the same, so the call only turns a gesture checkbox that is
        // not VISIBLE into GONE.
        updateIconShowHide(root, R.id.setting_gesture01, R.id.setting_gesture01);
        updateIconShowHide(root, R.id.setting_gesture02, R.id.setting_gesture02);
        updateIconShowHide(root, R.id.setting_gesture03, R.id.setting_gesture03);

        // Runs last, after every checkbox state and visibility is set, so the select-all boxes
        // reflect the stored settings.
        updateSelectAll(BKSettingsFragment.this.getView());
    }
    /**
     * Maps an icon key 11–18 to its checkbox id when reskind is 0, or to its companion btnsetting
     * view id for any other reskind; any other key returns 0.
     */
    int  getResIDfromKey(int key, int reskind)
    {
        int nRes = 0;
        switch (key)
        {
            case 11:
                nRes= ( reskind == 0)?R.id.setting_icon01:R.id.btnsetting_icon01;
                break;
            case 12:
                nRes= ( reskind == 0)?R.id.setting_icon02:R.id.btnsetting_icon02;
                break;
            case 13:
                nRes= ( reskind == 0)?R.id.setting_icon03:R.id.btnsetting_icon03;
                break;
            case 14:
                nRes= ( reskind == 0)?R.id.setting_icon04:R.id.btnsetting_icon04;
                break;
            case 15:
                nRes= ( reskind == 0)?R.id.setting_icon05:R.id.btnsetting_icon05;
                break;
            case 16:
                nRes= ( reskind == 0)?R.id.setting_icon06:R.id.btnsetting_icon06;
                break;
            case 17:
                nRes= ( reskind == 0)?R.id.setting_icon07:R.id.btnsetting_icon07;
                break;
            case 18:
                nRes= ( reskind == 0)?R.id.setting_icon08:R.id.btnsetting_icon08;
                break;
            default:
                break;
        }
        return nRes;
    }
    /**
     * Attaches the shared listener and sets the checkbox from storage: a stored value of exactly 1
     * means checked, and anything else means unchecked.
     */
    private void updateSettingInfo(int id_setting)
    {
        CheckBox view = BKSettingsFragment.this.getView().findViewById(id_setting);
        if(view != null) view.setOnClickListener(mClickListener);
        boolean bChk = false;
        switch (id_setting){
            case R.id.setting_sort:
                bChk = ( MainActivity.getPref("view_sortasc",0) == 1);
                break;
            case R.id.setting_gesture01:
            case R.id.setting_gesture02:
            case R.id.setting_gesture03:
                // Reverses the key arithmetic in mClickListener, so both must use the same base
                // ids and offsets.
                bChk = (MainActivity.getSettingInfo(id_setting - R.id.setting_gesture01 + 1) ==1);
                break;
            case R.id.setting_record01:
                bChk = (MainActivity.getSettingInfo(id_setting - R.id.setting_record01 + 21) ==1);
                break;
            case R.id.setting_icon01:
            case R.id.setting_icon02:
            case R.id.setting_icon03:
            case R.id.setting_icon04:
            case R.id.setting_icon05:
            case R.id.setting_icon06:
            case R.id.setting_icon07:
            case R.id.setting_icon08:
                bChk = (MainActivity.getSettingInfo(id_setting - R.id.setting_icon01 + 11) ==1);
                break;

        }
        // An id not listed in the switch leaves bChk false, so that box is cleared.
        view.setChecked(bChk);
    }

    /**
     * Shows a single-choice dialog of seek steps 1, 5, 10, 30 or 60; on apply it saves the choice
     * under setting_playseeking and refreshes the label.
     */
    void popup_seektimer(final Context ctx)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(ctx.getString(R.string.setting_playseeking));

        int value = MainActivity.getPref("setting_playseeking", 10);
        LayoutInflater inflater = (LayoutInflater)ctx.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        final View dialogview = inflater.inflate(R.layout.popup_seektime, null);

        // A stored value outside the five choices falls to the default case and preselects the 10
        // option; for example, a stored 20 shows 10 checked.
        switch (value){
            case 1:          ((RadioButton)dialogview.findViewById(R.id.chkSeekTime01)).setChecked(true);    break;
            case 5:          ((RadioButton)dialogview.findViewById(R.id.chkSeekTime02)).setChecked(true);    break;
            case 10:default: ((RadioButton)dialogview.findViewById(R.id.chkSeekTime03)).setChecked(true);    break;
            case 30:         ((RadioButton)dialogview.findViewById(R.id.chkSeekTime04)).setChecked(true);    break;
            case 60:         ((RadioButton)dialogview.findViewById(R.id.chkSeekTime05)).setChecked(true);    break;
        }

        builder.setView(dialogview);
        // Cancel does nothing, so the stored value and the label stay unchanged.
        builder.setNegativeButton(ctx.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // 취소시 처리 로직
            }
        });
        builder.setPositiveButton(ctx.getString(R.string.apply), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // 선택완료시 처리로직

                int nSeekTime = 10;
                // Buttons are tested in order and nSeekTime starts at 10, so if none is checked
                // the saved step is 10.
                if(((RadioButton)dialogview.findViewById(R.id.chkSeekTime01)).isChecked())      nSeekTime = 1;
                else if(((RadioButton)dialogview.findViewById(R.id.chkSeekTime02)).isChecked()) nSeekTime = 5;
                else if(((RadioButton)dialogview.findViewById(R.id.chkSeekTime03)).isChecked()) nSeekTime = 10;
                else if(((RadioButton)dialogview.findViewById(R.id.chkSeekTime04)).isChecked()) nSeekTime = 30;
                else if(((RadioButton)dialogview.findViewById(R.id.chkSeekTime05)).isChecked()) nSeekTime = 60;
                MainActivity.setPref("setting_playseeking", nSeekTime);
                TextView tv = getView().findViewById(R.id.setting_playseeking_value);
                // The label is looked up in the fragment's view, and the null check skips the
                // update when the label is absent.
                if(tv != null) tv.setText(String.format( "%d", nSeekTime));
            }
        });
        builder.show();
    }
}
