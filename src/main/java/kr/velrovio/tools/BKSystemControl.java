/*
 * Keeps the media-stream volume and the window brightness as fractions from 0 to 1 in static
 * fields that every caller shares. Each getter reads the system value once, while its cache is
 * unset, and then returns the cached fraction. Each setter clamps its input, writes to the system
 * only when the value differs, and then updates the cache.
 */
package kr.velrovio.tools;

import android.content.Context;
import android.media.AudioManager;
import android.view.Window;
import android.view.WindowManager;

public class BKSystemControl {

    static int AudioType = AudioManager.STREAM_MUSIC;
    static float  fCurVolumn = -1.0f;
    static float  fCurBright = -1.0f;
    
    static public float getVolumn(Context context) {

        if(fCurVolumn < 0) {
            AudioManager audioManager= (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
            int current = audioManager.getStreamVolume(AudioType);
            int max = audioManager.getStreamMaxVolume(AudioType);

            // Casting both to float avoids integer division, so a level of 7 out of 15 gives about
            // 0.467 rather than 0.
            fCurVolumn = (float)current / (float)max;
        }

        return fCurVolumn;
    }
        
    static public void setVolumn(Context context, float volumn) {

        AudioManager audioManager= (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        int max = audioManager.getStreamMaxVolume(AudioType);

        volumn = Math.min(volumn, 1.0f);
        volumn = Math.max(volumn, 0.0f);

        // The product is truncated, so with a max of 15 a fraction of 0.5 sets level 7, while the
        // cache still keeps 0.5.
        int newVolume = (int)(max * volumn);

        float currentVolume = getVolumn(context);

        // Compares the clamped fraction against the cached fraction, not against the stream's
        // current level.
        if(currentVolume != volumn) {
            audioManager.setStreamVolume(AudioType, newVolume, 0);
        }

        fCurVolumn = volumn;
    }


    static public float getBrightness(Window window) {

        if(fCurBright <= 0) {

            fCurBright = window.getAttributes().screenBrightness;
            // A negative screenBrightness means the window follows the system setting, so 0.5 is
            // used as the starting fraction.
            if(fCurBright <= 0) {
                fCurBright = 0.50f;
            }
        }
        return fCurBright;
    }

    static public void setBrightness(Window window, float brightness) {

        WindowManager.LayoutParams lp = window.getAttributes();

        brightness = Math.min(brightness, 1.0f);
        // The floor of 0.001 keeps the cached value above zero, so getBrightness keeps returning
        // it and does not read the window again.
        brightness = Math.max(brightness, 0.001f);

        if(brightness != lp.screenBrightness) {

            lp.screenBrightness = brightness;
            window.setAttributes(lp);
        }

        fCurBright = brightness;
    }
}
