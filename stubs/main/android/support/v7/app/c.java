// Stand-in for the support library's activity base class (shortened name "c"): a plain Activity.
package android.support.v7.app;

public class c extends android.app.Activity {
}
