// Stand-in for android-gif-drawable (pl.droidsonroids.gif): an ImageButton whose setImageURI shows a
// GIF through GifDrawable (the first frame) and any other image as ImageButton does.
package pl.droidsonroids.gif;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageButton;

import java.io.IOException;

public class GifImageButton extends ImageButton {
    public GifImageButton(Context context) {
        super(context);
    }

    public GifImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setImageURI(Uri uri) {
        if (uri != null) {
            try {
                setImageDrawable(new GifDrawable(getContext().getContentResolver(), uri));
                return;
            } catch (IOException | SecurityException e) {
                // not decodable here: let ImageButton try
            }
        }
        super.setImageURI(uri);
    }
}
