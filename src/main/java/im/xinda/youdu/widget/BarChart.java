/*
 * Draws one horizontal bar split into colored segments. In each pair, first is the color and
 * second is a value whose share of the summed total sets that segment's width. setData must run
 * before anything is drawn, because onDraw does nothing while data is null. startAnimation then
 * grows the segments from 0 to 100 percent, 4 points every 20 ms on the handler, while setPercent
 * sets the level directly and redraws.
 */
package im.xinda.youdu.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;

import java.util.List;

public class BarChart extends View {
	private Long total;
	private List<Pair<Integer,Long>> data;
	private Integer percent;
	private Handler handler = new Handler();
	
	
	public BarChart(Context context) {
	        super(context);
    }
	 
	public BarChart(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public BarChart(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setData(List<Pair<Integer,Long>> bars){
		data = bars;
		percent = 0;
		
		// Sum of all values; each segment's width is its own value divided by this total.
		total = 0l;
		for(int i = 0; i < data.size(); i++){
			total += data.get(i).second;
		}
	}
	
	public void startAnimation(){
		percent = 0;
		handler.postDelayed(animationRunnable, 20);
	}
	
	public void setPercent(int p){
		percent = p;
		invalidate();
	}
	
	private Runnable animationRunnable = new Runnable(){
		@Override
		public void run() {
			boolean end = false;
			synchronized(percent){
				if(percent != 100){
					// Starting from 0, steps of 4 land exactly on 100 after 25 ticks, about half a
					// second.
					percent += 4;
				}else{
					end = true;
				}
			}
			if(!end){
				invalidate();
				handler.postDelayed(animationRunnable, 20);
			}
		}
	};
	
    @Override
	public void onDraw(Canvas canvas){
        super.onDraw(canvas);
        if(data == null){
            return;
        }
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        Paint paint = new Paint();

        int left = 0;
        // all bars but the last are scaled by the animation percent; the last fills the remaining width
        for(int i = 0; i < data.size() - 1; i++){
        	paint.setColor(data.get(i).first);
        	float p = (float)data.get(i).second * 1.0f/(float)total;
        	// Shares of 1% or less are raised to 1% so tiny values stay visible. Example: values
        	// 30 and 70 at percent 50 on a 200 px bar give the first segment 0.3 × 50/100 × 200 =
        	// 30 px.
        	if (p * 100.0f <= 1){
        		p = 0.01f;
        	}
        	int w = (int) (p * (float)percent / 100.0f * (float)width);
        	canvas.drawRect(left, 0, left + w, height, paint);
        	left += w;
        }
    	paint.setColor(data.get(data.size() - 1).first);
        canvas.drawRect(left, 0, width, height, paint);
    }

}
