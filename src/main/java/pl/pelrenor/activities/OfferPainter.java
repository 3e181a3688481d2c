/*
 * Shows an image file, lets the user circle offers on it with finger strokes, and burns those
 * strokes into the file. start packs the path, the offer as JSON and the page into intent extras,
 * and onCreate reads them back. On save, the strokes drawn in view coordinates are scaled to the
 * bitmap's pixel size and painted in translucent green. The bitmap then overwrites the same file
 * as a JPEG. The activity finishes and passes that file, the offer and the page to App.share.
 */
package pl.pelrenor.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.gesture.GestureOverlayView;
import android.gesture.GestureStroke;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.syrafen.common.Dbg;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.io.FileOutputStream;

import pl.renbetix.gazetki.App;
import pl.renbetix.gazetki.PgStats;
import pl.renbetix.gazetki.app.R;
import pl.renbetix.gazetki.model.Offer;

public class OfferPainter extends Activity {

    /**
     * Extra keys shared by start and onCreate; both must use the same strings.
     */
    private static final String ARG_PATH = "arg-image-path";
    private static final String ARG_OFFER = "arg-offer";
    private static final String ARG_PAGE = "arg-page";

    /**
     * offer must be non-null, since toJSON is called on it; onCreate rebuilds it with
     * Offer.fromJson.
     */
    public static final void start (Context context, String path, Offer offer, int page) {
        Intent i = new Intent(context, OfferPainter.class);
        i.putExtra(ARG_PATH, path);
        i.putExtra(ARG_OFFER, offer.toJSON());
        i.putExtra(ARG_PAGE, page);
        context.startActivity(i);
    }

    ImageView image;
    private GestureOverlayView gesture;
    private Button button_save;
    String imagePath;
    Offer offer;
    int page;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.offer_painter);

        // Caching is off both in memory and on disk, so every display decodes the file as it is on
        // disk now.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(false)
                .cacheOnDisc(false)
                .resetViewBeforeLoading(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .showImageOnFail(android.R.drawable.arrow_down_float)
                .showStubImage(R.mipmap.ic_launcher)
                .build();

        this.imagePath = getIntent().getStringExtra(ARG_PATH);
        this.offer = Offer.fromJson( getIntent().getStringExtra(ARG_OFFER) );
        // A missing page extra falls back to page 1.
        this.page = getIntent().getIntExtra(ARG_PAGE, 1);

        this.gesture = (GestureOverlayView) findViewById(R.id.gestures);
        this.button_save = (Button) findViewById(R.id.save_button);
        this.image = (ImageView) findViewById(R.id.image);

        ImageLoader.getInstance().displayImage("file://" + imagePath, image, options);

        gesture.setGestureStrokeWidth(15);

        button_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The view's size is read before the image is cleared; it is the divisor for the
                // stroke scale below.
                final float imageW = image.getWidth();
                final float imageH = image.getHeight();

                // getGesture stays null until at least one stroke has been drawn.
                if (gesture.getGesture() == null) {
                    toast("Trzeba zaznaczyć przynajmniej jedną ofertę.");
                } else {
                    image.setImageResource(0);
                    Dbg.i("-- getStrokes.size: " + gesture.getGesture().getStrokes().size());

                    // Canvas needs a mutable bitmap, so the decoded bitmap is copied as mutable
                    // ARGB_8888 and the original is recycled.
                    Bitmap originalBitmap = BitmapFactory.decodeFile(imagePath);
                    Bitmap bmp = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
                    originalBitmap.recycle();

                    Canvas canvas = new Canvas(bmp);
                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    paint.setStrokeWidth(15);
                    paint.setStyle(Paint.Style.STROKE);
                    // The alpha byte 0xDD is 221 of 255, about 87% opaque.
                    paint.setColor(0xDD00FF00);
                    paint.setStrokeCap(Paint.Cap.ROUND);

                    // dobranie skali !
                    final float scaleX = (float) bmp.getWidth() / imageW;
                    final float scaleY = (float) bmp.getHeight()/ imageH;
                    Matrix matrix = new Matrix();
                    matrix.setScale(scaleX, scaleY, 0, 0);

                    for (GestureStroke stroke : gesture.getGesture().getStrokes()) {
                        Dbg.i("-- Length: " + stroke.length);
                        Path p = stroke.getPath();


                        p.transform(matrix);
                        // The matrix moves the path but not the paint's 15-pixel width, so at
                        // scale 2 the lines come out half as thick relative to the image as they
                        // looked on screen.
                        canvas.drawPath(p, paint);
                    }

                    Dbg.i("--PATH: " + imagePath);
                    // The original file is deleted first and then rewritten at the same path, so a
                    // failed write leaves no image for sharing, and nothing is shared.
                    Dbg.i("--DEL: "+ new File(imagePath).delete());

                    FileOutputStream stream;
                    try {
                        stream = new FileOutputStream( new File(imagePath) );
                        // JPEG at quality 80 rewrites the same path; on any exception the user is
                        // told, the activity finishes and nothing is shared.
                        bmp.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                        stream.close();
                    } catch (Exception e) {
                        Dbg.e(e);
                        toast("Ups. Coś poszło nie tak. Nasi specjaliści niebawem przygotują poprawkę.");
                        finish();
                        return;
                    }

                    bmp.recycle();

                    // finish only queues the activity's closing, so the share call on the next
                    // line still runs.
                    finish();
                    ((App) getApplication()).share( new File(imagePath), offer, page);
                }
            }
        });

        toast("Zakreśl palcem interesujące oferty");

        // One stats hit per creation of this screen, keyed painter_start.
        PgStats.hit(getApplication(), "painter_start");
    }

    /**
     * All messages use the long duration.
     */
    protected void toast(final String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }
}
