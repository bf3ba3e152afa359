/*
 * Shows a caller-supplied view group on a secondary display as an Android Presentation and records
 * that display's ID when constructed. The layout is attached in onCreate. The window is then made
 * non-focusable and non-touchable, so it only shows content and never takes input. When the
 * display is removed, the default handling runs and the event is logged.
 */
package io.welnerix;

import android.app.Presentation;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.ViewGroup;
import android.view.WindowManager;

public class AdvertisementPresentation extends Presentation {

    private final ViewGroup mLayout;
    //屏幕ID
    public int m_iDisplayID;

    public AdvertisementPresentation(ViewGroup layout, Context outerContext, Display display) {
        super(outerContext, display);
        mLayout = layout;
        m_iDisplayID = display.getDisplayId();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(mLayout);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }
    
    @Override
    public void onDisplayRemoved(){
        super.onDisplayRemoved();
        Log.i("Presentation","onDisplayRemoved");
    }
}
