/*
 * Image view that shows star_on when created and switches between the star_on and star_off
 * drawables by the observed flag passed to setObserverd.
 */
package pl.renbetix.gazetki.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import pl.renbetix.gazetki.app.R;

public class ObserveStar extends ImageView {

	public ObserveStar(Context context, AttributeSet set) {
		super(context, set);
		setImageResource(R.drawable.star_on);
	}
	
	public void setObserverd(boolean observed) {
		if (!observed)
			setImageResource(R.drawable.star_off);
		else
			setImageResource(R.drawable.star_on);
	}

}
