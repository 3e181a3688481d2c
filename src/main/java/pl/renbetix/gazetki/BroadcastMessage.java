/*
 * Base for in-app broadcast intents. Each one carries a shared category, is limited to this app's
 * package, and uses its concrete class as the action, so receivers can filter by subclass.
 */
package pl.renbetix.gazetki;

import android.content.Context;
import android.content.Intent;

public abstract class BroadcastMessage extends Intent{

    /**
     * Class.toString adds a "class " prefix, so the value begins "class
     * pl.renbetix.gazetki.BroadcastMessage".
     */
    public final static String CATEGORY = BroadcastMessage.class.toString() + ".CATEGORY";

    public BroadcastMessage(Context context) {
        addCategory(CATEGORY);
        setPackage(context.getPackageName());
        setAction(getClass().toString());
    }

    public BroadcastMessage(Context context, Intent o) {
        super(o);
        addCategory(CATEGORY);
        setPackage(context.getPackageName());
        setAction(getClass().toString());
    }
}
