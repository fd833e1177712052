// Stand-in for AndroidX's CreationExtras (androidx.lifecycle.viewmodel).
package app.viewmodel.extras;

import java.util.LinkedHashMap;
import java.util.Map;

public class ActivityHolder {
    public final Map<Object, Object> extras = new LinkedHashMap<>();
}
