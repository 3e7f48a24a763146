/*
 * Startup screen that shows the app version, then makes sure the player's permissions are granted
 * before opening MainActivity. onStart checks them on a worker thread after a 200 ms pause. If all
 * are granted it posts message 1; otherwise it requests them and stops. The permission result
 * callback posts 1 when nothing was denied, or 2 on the first denial. mHandler turns 1 into
 * starting MainActivity and finishing the splash, and 2 into just finishing.
 */
package kr.velrovio.iclooplayer;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import kr.velrovio.tools.BKTools;

public class BKSplashActivity extends AppCompatActivity {
    private static final String[] PLAYER_PERMISSIONS = {
            Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE , Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.INTERNET ,
    };
    /**
     * Created on the main thread, so messages sent from the worker thread are handled on the UI
     * thread, where the activity is started and finished.
     */
    Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what)
            {
                case 1: // start main activity
                    Intent intent = new Intent(BKSplashActivity.this, MainActivity.class);
                    startActivity(intent);
                    BKSplashActivity.this.finish();
                    break;
                case 2:
                    BKSplashActivity.this.finish();
                    break;
            }
        }
    };
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Stops at the first denied entry; an empty result array skips the loop and counts as
        // granted.
        for(int nIdx=0; nIdx<permissions.length; nIdx++)
        {
            if(grantResults[nIdx] == PackageManager.PERMISSION_DENIED)
            {
                mHandler.sendEmptyMessage(2);
                return;
            }
        }
        // permission granted
        mHandler.sendEmptyMessage(1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        {
            View view = this.findViewById(R.id.splashroot);
            if(view !=null) view.setBackgroundColor( getResources().getColor(R.color.colorSplashBackground));
        }
        // show versionname
        String versionname = "";
        try {
            versionname = "v" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // Fallback label used when the package info cannot be found.
            versionname = "v0.0";
        }
        TextView textView = findViewById(R.id.txtVersion);
        textView.setText(versionname);
    }
    /**
     * Called when the activity is becoming visible to the user.
     *
     * 권한체크
     *
     */
    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs each time the activity becomes visible, so each start launches a new check.
        // Any throwable ends the thread without sending a message.
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    Thread.sleep(200);
                    if(!BKTools.hasPermissionsGranted(BKSplashActivity.this, PLAYER_PERMISSIONS))
                    {
                        BKTools.requestVideoPermissions(BKSplashActivity.this, PLAYER_PERMISSIONS);
                        // No message is sent here, so the next step waits for
                        // onRequestPermissionsResult.
                        return;
                    }
                    mHandler.sendEmptyMessage(1);
                }catch (Throwable e)
                {}
            }
        });
        th.start();
    }
}
