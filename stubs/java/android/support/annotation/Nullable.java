// Stand-in for the Android support library (com.android.support), which no registry here serves:
// marker annotation only.
package android.support.annotation;

public @interface Nullable {
}
