/*
 * Paints the button as a rounded rectangle in a fill color over a transparent background, with a
 * tint color layered on top. The tint's alpha fades in on setFocus(true) and out on
 * setFocus(false). Each fade runs on its own thread, stepping alpha by 16 every 40 ms for 16 steps
 * and posting invalidate to the handler. The shared fading flag lets a newer fade in the other
 * direction stop an older one. Colors come from the GuidePoint styleable and the corner radius
 * from the ColorGradButton styleable.
 */
package im.xinda.youdu.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

import im.xinda.youdu.StyleAttrs;
import im.xinda.youdu.utils.DensityUtils;

public class ColorGradButton extends Button{
	private Context context;

	private int cornerRadius = 30;
	private int fillColor;
	private int tintColor;
	
	private volatile boolean fading;
	private RectF rect;
	private boolean focused;
	private boolean highlighted;
	private volatile int alpha;

	private Handler handler = new Handler();
	
	public ColorGradButton(Context context) {
		super(context);
		this.context = context;
		focused = false;
	}

	public ColorGradButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		TypedArray mTypedArray =   
				context.obtainStyledAttributes(attrs, StyleAttrs.Styleable.GuidePoint);
		// Index 1 holds the fill and index 2 the tint; both default to 0 when absent.
		fillColor = mTypedArray.getColor(1, 0);
		tintColor = mTypedArray.getColor(2, 0);
		mTypedArray.recycle();
		
		mTypedArray =  context.obtainStyledAttributes(attrs, StyleAttrs.Styleable.ColorGradButton);
		cornerRadius = mTypedArray.getInteger(0, 0);
		mTypedArray.recycle();
		
		this.setBackgroundColor(Color.argb(0, 0, 0, 0));
		
		cornerRadius = DensityUtils.dip2px(context, cornerRadius);
		
		focused = false;
	}
	
    @Override
    protected void onDraw(Canvas canvas){
    	Paint paint = new Paint();
    	paint.setColor(fillColor);
    	paint.setAntiAlias(true);
    	rect = new RectF(0, 0, getWidth(), getHeight());
    	
    	// The fill is skipped only when the tint is fully opaque, since the tint would cover it
    	// entirely.
    	if(alpha != 255){
    		canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
    	}

    	if(alpha != 0){
    		// Only the tint's RGB is kept; its own alpha byte is replaced by the animated alpha.
    		int r1 = (tintColor & 0xFF0000) >> 16;
    		int g1 = (tintColor & 0xFF00) >> 8;
    		int b1 = tintColor & 0xFF;
    		paint.setColor(Color.argb(alpha, r1, g1, b1));
    		canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
    	}

    	if(highlighted && focused){
    		paint.setColor(Color.argb(40, 255, 255, 255));
    		canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
    	}
    	
        super.onDraw(canvas);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	return super.onTouchEvent(event);
    }
    
   
    public void setFocus(boolean focus){
    	// XOR is true only when the state actually changes, so repeated calls with the same value
    	// start no new fade.
    	if(this.focused ^ focus){
    		this.focused = focus;
    		if(focused){
    			fadeIn();
    		}else{
    			fadeOut();
    		}
    	}
    }
    
    private void fadeOut(){
    	new Thread(new Runnable(){
    		public void run(){
    			synchronized(ColorGradButton.this){
    				// 256 minus 16 steps of 16 ends at exactly 0. fading=false marks a fade-out in
    				// progress, and the loop quits as soon as a fade-in sets it true.
    				alpha = 256;
    				fading = false;
    			}
    			for(int i = 1; i <= 16; i++){
    				synchronized(ColorGradButton.this){
    					if(fading){
    						break;
    					}
    					alpha -= 16;
    				}
    				// invalidate is posted to the handler so the redraw runs on the handler's
    				// thread rather than this worker.
    				handler.post(new Runnable(){
						@Override
						public void run() {
							invalidate();
						}
    				});
    				try {
						Thread.sleep(40);
					} catch (Exception e) {
					}
    			}
    			fading = true;
    		}
    	}).start();
    }

    private void fadeIn(){
    	new Thread(new Runnable(){
    		public void run(){
    			synchronized(ColorGradButton.this){
    				// 0xFFFFFFFF is -1 as an int, so 16 steps of 16 end at exactly 255.
    				// fading=true lets a later fade-out stop this loop.
    				alpha = 0xFFFFFFFF;
    				fading = true;
    			}
    			for(int i = 1; i <= 16; i++){
    				synchronized(ColorGradButton.this){
    					if(!fading){
    						break;
    					}
    					alpha += 16;
    				}
    				handler.post(new Runnable(){
						@Override
						public void run() {
							invalidate();
						}
    				});
    				try {
						Thread.sleep(40);
					} catch (Exception e) {
					}
    			}
    			fading = false;
    		}
    	}).start();
    }
}
