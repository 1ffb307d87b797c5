/*
 * Shows a given view in a borderless, transparent, full-screen dialog, with a 50 dp close button
 * pinned to the top-right corner. The layout is built in onCreate, so the view passed to the
 * constructor is attached only when the dialog is first created. onCreate ends with setFullScreen,
 * which hides the system bars and, from API 28 on, lets content extend into display cutouts. The
 * button calls Close to dismiss; back also cancels, while touches outside do not.
 */
package com.talrivel.accountkit;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import java.io.InputStream;

public class FullScreenDialog extends Dialog {
    View view;
    Context context;
    public FullScreenDialog(Context context,View view) {
        super(context);
        this.context = context;
        this.view = view;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestFeature must come before setContentView, or the window throws.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        RelativeLayout layout = new RelativeLayout(context);

        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layout.addView(view, rlp);

        Button button = new Button(context);
        // Uses the close icon from assets as the button background. If opening fails, the button
        // shows "X" instead. If decoding returns null, the button keeps its default look with no
        // text.
        try (InputStream ims = context.getAssets().open("xd_close.png")) {
            Drawable d = Drawable.createFromStream(ims, null);
            if (d != null) {
                button.setBackground(d);
            }
        } catch (Exception e) {
            e.printStackTrace();
            button.setText("X");
        }
        // 50 dp square, with 10 dp margins at the top and right; at a density of 2.0 that is 100
        // px with 20 px margins.
        RelativeLayout.LayoutParams buttonLp = new RelativeLayout.LayoutParams(Dp2Px(context, 50), Dp2Px(context, 50));
        buttonLp.alignWithParent = true;
        buttonLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        buttonLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        buttonLp.setMargins(0, Dp2Px(context, 10), Dp2Px(context, 10), 0);
        layout.addView(button, buttonLp);

        setContentView(layout);
        // These window settings come after setContentView so the dialog fills the screen with
        // nothing drawn behind the layout.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setCancelable(true);
        setCanceledOnTouchOutside(false);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Close();
            }
        });

        setFullScreen();

    }

    public void Close() {
        this.dismiss();
    }

    private int Dp2Px(Context context, int dp) {
        // applyDimension multiplies dp by the display density and the cast truncates, so 10 dp at
        // density 1.5 gives 15 and 5 dp at 1.5 gives 7.
        return (int)TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    void setFullScreen(){
        View decorView = getWindow().getDecorView();

        // With the sticky immersive flag, bars revealed by a swipe hide again by themselves.
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        decorView.setSystemUiVisibility(uiOptions);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }
    }

}
