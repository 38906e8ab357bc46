// Stand-in for android-gif-drawable (pl.droidsonroids.gif): a GIF drawable. The library decodes with
// its own native code, built for Android only; this stand-in decodes the GIF's first frame with
// BitmapFactory and shows it still. A stream that is not a decodable image throws IOException, as the
// library does for a bad GIF.
package pl.droidsonroids.gif;

import android.content.ContentResolver;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public class GifDrawable extends BitmapDrawable {
    public GifDrawable(ContentResolver resolver, Uri uri) throws IOException {
        super(Resources.getSystem(), decode(resolver, uri));
    }

    private boolean running = true;

    // The still frame has no animation to run; start and stop only record the play state.
    public void start() {
        running = true;
    }

    public void stop() {
        running = false;
    }

    private static Bitmap decode(ContentResolver resolver, Uri uri) throws IOException {
        InputStream in = resolver.openInputStream(uri);
        if (in == null) {
            throw new IOException("cannot open " + uri);
        }
        try {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                throw new IOException("not a decodable image: " + uri);
            }
            return bitmap;
        } finally {
            in.close();
        }
    }
}
