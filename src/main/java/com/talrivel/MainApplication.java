/*
 * Initialises process-wide services when the app process starts, before any activity, and forwards
 * low-memory warnings into the Unity scene.
 */
package com.talrivel;

import android.app.Application;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.xd.intl.common.XDGSDK;

public class MainApplication extends Application
{

    @Override
    public void onCreate() {
        super.onCreate();
            Log.e("MainApplication","MainApplication onCreate");
        XDGSDK.init(this);

        // Any Throwable, such as an UnsatisfiedLinkError when the library is absent, is ignored so
        // startup continues.
        try {
            System.loadLibrary("msaoaidsec");
        }catch (Throwable t){

        }
    }
    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
        // Calls ReceiveMemoryWarning on the Unity GameObject XCodeMsgManager with an empty string
        // argument.
        UnityPlayer.UnitySendMessage("XCodeMsgManager","ReceiveMemoryWarning", "");
    }
}
