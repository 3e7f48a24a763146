/*
 * Passes every broadcast it receives to one callback that takes no arguments; the context and
 * intent are ignored, so the listener has to query purchases itself, and a null listener turns
 * receipt into a no-op.
 */
package kr.velrovio.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class IabBroadcastReceiver extends BroadcastReceiver {
    public static final String ACTION = "com.android.vending.billing.PURCHASES_UPDATED";


    static final String TAG = IabBroadcastReceiver.class.getSimpleName();

    public interface IabBroadcastListener {
        void receivedBroadcast();
    }

    private final IabBroadcastListener mListener;


    public IabBroadcastReceiver(IabBroadcastListener mListener) {
        this.mListener = mListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // 인앱 구매 결과 회신.

        if (mListener != null) {
            mListener.receivedBroadcast();
        }
    }
}
