package base.app;

import android.app.Application;

/**
 * The application base class that Common extends.
 */
public class BaseApplication extends Application {
}
