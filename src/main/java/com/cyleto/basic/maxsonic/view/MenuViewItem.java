/*
 * An image view that works as a menu button: taps become onClick calls and, when repeating is on,
 * a long hold becomes repeated onRepeat calls. A touch counts only when it lands on a
 * non-transparent pixel of the normal bitmap, drawn centered in the view. An accepted press shows
 * the pressed bitmap and posts a message 1600 ms ahead; handling it starts a Timer for the repeat
 * calls. Release restores the normal bitmap and uses the hold time to decide whether to click.
 * configure must run before touches arrive, since the listener, key and repeat settings come only
 * from it.
 */
package com.cyleto.basic.maxsonic.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.cyleto.basic.maxsonic.R;

import java.util.Timer;
import java.util.TimerTask;

public class MenuViewItem extends AppCompatImageView {
    private String key;
    private Listener listener;
    private Timer repeatTimer;
    private int repeatInterval;
    private Bitmap currentBitmap;
    private Bitmap pressBitmap;
    private Bitmap normalBitmap;
    /**
     * -1 marks the size cache as empty; hitTest refills it when either field is -1, so resetting
     * one field is enough.
     */
    private int cachedWidth = -1;
    private int cachedHeight = -1;
    private boolean repeating = false;

    //长按的实现
    private long pressTime = -1;
    private boolean pressed = false;
    /**
     * Message 0 arrives 1600 ms after an accepted press. With repeating on, it schedules onRepeat
     * at once and then every repeatInterval ms. Timer tasks run on the Timer's own background
     * thread, not the main thread.
     */
    private Handler longPressHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 0:
                    if(repeating){
                        if(repeatTimer==null) repeatTimer = new Timer();
                        repeatTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                listener.onRepeat(key);
                            }
                        },0,repeatInterval);
                    }
                    break;
            }
        }
    };

    public MenuViewItem(Context context) {
        super(context);
    }

    public MenuViewItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Index 0 of the styleable is read as the pressed image and index 1 as the normal image.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.press_img);
        pressBitmap = BitmapFactory.decodeResource(this.getResources(),typedArray.getResourceId(0,0));
        normalBitmap = BitmapFactory.decodeResource(this.getResources(),typedArray.getResourceId(1,0));
        typedArray.recycle();
        if(normalBitmap!=null) this.setImageBitmap(normalBitmap);
    }

    public MenuViewItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private boolean hitTest(float x, float y) {
        // Size and bitmap are captured on the first hit test after the normal bitmap is set; later
        // calls reuse them.
        if(cachedWidth==-1||cachedHeight==-1){
            currentBitmap = normalBitmap;
            cachedWidth = getWidth();
            cachedHeight = getHeight();
        }

        if(currentBitmap==null) return false;
        if(x<0||y<0||x>=cachedWidth||y>=cachedHeight) return false;

        // Example: a 200x100 view with an 80x60 bitmap gives bounds x 60..140 and y 20..80, both
        // ends excluded. A touch at (70,30) then reads pixel (10,10).
        int cx = cachedWidth/2;
        int cy = cachedHeight/2;

        int imageLeft = cx - currentBitmap.getWidth()/2;
        int imageUp = cy - currentBitmap.getHeight()/2;
        int imageRight = cx + currentBitmap.getWidth()/2;
        int imageDown = cy + currentBitmap.getHeight()/2;

        if(x<=imageLeft||x>=imageRight||y<=imageUp||y>=imageDown) return false;

        // offset view coordinates by the bitmap's origin and test for a non-transparent pixel
        x = x - imageLeft;
        y = y - imageUp;

        // A pixel whose ARGB value is 0 counts as a miss.
        return currentBitmap.getPixel((int)x,(int)y)!=0;
    }

    public interface Listener {
        void onClick(String key);//点击回调
        void onRepeat(String key);//长按重复回调
        void onPress();//按控件（无论是否有效）的回调
    }

    /**
     * A null listener is replaced by a no-op one, so later callbacks need no null check.
     */
    public void configure(Listener listener, int repeatInterval, String buttonKey, boolean repeating) {
        if(listener==null)
            listener = new Listener() {
                @Override
                public void onClick(String key) {}
                @Override
                public void onRepeat(String key) {}

                @Override
                public void onPress() {

                }
            };
        this.listener = listener;
        this.repeating = repeating;
        this.repeatInterval = repeatInterval;
        this.key = buttonKey;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                pressed = true;
                if(listener != null) listener.onPress();
                // Returning false on a miss means the view gets no later events for this gesture.
                // onPress has already fired by then.
                if(hitTest(event.getX(),event.getY())){
                    if(pressBitmap!=null) setImageBitmap(pressBitmap);
                    // The guard stops a second press from rescheduling while a trigger is still
                    // pending.
                    if(!longPressHandler.hasMessages(0)){
                        longPressHandler.sendEmptyMessageDelayed(0,1600);
                        pressTime = System.currentTimeMillis();
                    }
                }else return false;
                break;
            case MotionEvent.ACTION_UP:
                pressed = false;
                setImageBitmap(normalBitmap);
                // Example: a press at 1000 ms and release at 2200 ms gives 1200 ≤ 1500, so this is
                // a tap. It clicks and drops the pending trigger.
                if(System.currentTimeMillis() - pressTime<=1500){
                    listener.onClick(key);
                    longPressHandler.removeMessages(0);
                }else{
                    // A release between 1500 and 1600 ms still finds the trigger pending.
                    longPressHandler.removeMessages(0);
                    if(repeatTimer != null){
                        repeatTimer.cancel();
                        repeatTimer.purge();
                        repeatTimer = null;
                    }
                    // On longer holds, a click fires only when repeating is off; otherwise the
                    // repeat calls replace the click.
                    if(!repeating&&listener!=null)//如果不是repeat动作
                        listener.onClick(key);
                }
                // -1 clears the press start time until the next accepted press.
                pressTime = -1;
                break;
            case MotionEvent.ACTION_CANCEL:
                // A gesture taken away, by a parent say, is no click: drop the pending trigger and
                // stop the repeat.
                setImageBitmap(normalBitmap);
                longPressHandler.removeMessages(0);
                if(repeatTimer != null){
                    repeatTimer.cancel();
                    repeatTimer = null;
                }
                break;
        }
        return true;
    }

    /**
     * Clearing the size cache makes the next hit test pick up this bitmap and the current view
     * size.
     */
    public void setNormalBitmap(Bitmap bitmap){
        this.normalBitmap = bitmap;
        this.cachedWidth = -1;
        this.setImageBitmap(bitmap);
    }

    /**
     * The new pressed image shows from the next accepted press. Hit testing never uses it.
     */
    public void setPressBitmap(Bitmap bitmap){
        this.pressBitmap = bitmap;
    }
}
