// Stand-in for androidx.core.app.JobIntentService: a started platform Service; the app overrides
// onStartCommand and starts it with startService.
package androidx.core.app;

import android.app.Service;
import android.content.Intent;

public abstract class JobIntentService extends Service {

    protected abstract void onHandleWork(Intent intent);
}
