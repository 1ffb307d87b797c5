/*
 * Reads the GPU vendor, renderer and GL version strings once through GetInfomation and serves them
 * from fields; the getters return "" until a read has succeeded.
 */
package com.pellavo.androidstatshelper;

import android.content.Context;
import android.opengl.GLES20;
import android.util.Log;

import com.pellavo.androidstatshelper.gles.EglCore;
import com.pellavo.androidstatshelper.gles.OffscreenSurface;

@SuppressWarnings({"IfStatementWithIdenticalBranches","StringConcatenationMissingWhitespace","JavadocBlankLines"})
public class GPUHelper {
    private final String TAG = "[XDPerf] GPUHelper";
    private final String GLExtension_ASTCSupport = "GL_KHR_texture_compression_astc_ldr";
    private String gpuExtensions;
    private String gpuVendor;
    private String gpuVersion;
    private String gpuModel;
    private int isSupportASTC = -1;

    private final Context context;

    public GPUHelper(Context gameContext){
        context = gameContext;

    }


    /** Get gpu info */
    public void GetInfomation(){

        try {

            // glGetString needs a current GL context, so a temporary EGL context with a 1x1
            // offscreen surface is created and made current just for these queries. The surface
            // and then the core are released afterwards.
            EglCore eglCore = new EglCore(null, 2);

            OffscreenSurface offscreenSurface = new OffscreenSurface(eglCore, 1, 1);
            offscreenSurface.makeCurrent();
            gpuVendor = GLES20.glGetString(GLES20.GL_VENDOR);
            gpuVersion = GLES20.glGetString(GLES20.GL_VERSION);
            gpuModel = GLES20.glGetString(GLES20.GL_RENDERER);
            offscreenSurface.release();
            eglCore.release();

            Log.d(TAG, "gpuModel: " + gpuModel + '\n' +
                    "gpuVersion: " +gpuVersion
                    +"\n");
        }
        catch (Exception exp){
            // On failure the fields keep their earlier values, often null, which the getters turn
            // into "".
            Log.d(TAG, exp.toString());
        }
    }


    public String GetGpuVendor() {
        if(gpuVendor == null){return "";}
        return gpuVendor;
    }

    public String GetGpuModel() {
        if(gpuModel == null){return "";}
        return gpuModel;
    }

    public String GetGpuVersion() {
        if(gpuVersion == null){return "";}
        return gpuVersion;
    }
}
