package candy;

import android.app.Activity;

/** An activity whose local class name is "candy.Main", which App.closeTop leaves open. */
public class Main extends Activity {
}
